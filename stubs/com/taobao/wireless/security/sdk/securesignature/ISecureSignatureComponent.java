/*
 * Stand-in for the security guard SDK (outside code, not served by any registry): its request
 * signer.
 */
package com.taobao.wireless.security.sdk.securesignature;

import com.taobao.wireless.security.sdk.SecurityGuardParamContext;

public interface ISecureSignatureComponent {

    String signRequest(SecurityGuardParamContext context);
}
