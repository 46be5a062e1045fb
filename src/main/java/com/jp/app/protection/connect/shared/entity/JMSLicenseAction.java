/*
 * Serializable license action payload with one time stamp. The tests expect that time stamp to
 * reach each connector shifted into that connector's configured time zone.
 */
package com.jp.app.protection.connect.shared.entity;

import java.io.Serializable;
import java.util.Date;

public class JMSLicenseAction implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts null, and every license action the tests build sets it before sending.
     */
    protected Date fTimeStamp = null;

    // ===============================================================================
    // Public Methods
    // ===============================================================================
    public Date getTimeStamp() {
        return fTimeStamp;
    }

    public void setTimeStamp(Date aTimeStamp) {
        fTimeStamp = aTimeStamp;
    }

}
