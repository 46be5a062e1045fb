/*
 * Local view of the shared service contract, adding no methods.
 */
package com.jp.app.protection.connect.server;

import com.jp.app.protection.connect.shared.ProtectionConnectService;

import javax.ejb.Local;

@SuppressWarnings("rawtypes")
@Local
public interface ProtectionConnectServiceLocal extends ProtectionConnectService {

}
