/*
 * Stand-in (stubs/) for MAMEnrollmentManager of the Intune App SDK (device management, not served
 * here). Called members only.
 */
package com.microsoft.intune.mam.policy;

public interface MAMEnrollmentManager {

    void registerAccountForMAM(String upn, String aadId, String tenantId, String authorityURL);
}
