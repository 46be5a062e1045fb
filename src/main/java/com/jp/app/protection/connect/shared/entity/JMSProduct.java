package com.jp.app.protection.connect.shared.entity;

import java.io.Serializable;

/**
 * Crosses the remote interfaces, so it must stay Serializable.
 */
public class JMSProduct implements Serializable {

    private static final long serialVersionUID = 1L;

}
