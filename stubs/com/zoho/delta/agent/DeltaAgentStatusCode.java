// Stand-in for the patch agent's status codes; get() gives the code that a PatchStatus carries.
package com.zoho.delta.agent;

public enum DeltaAgentStatusCode {
    PATCH_INTEGRITY_VERIFIED,
    PATCH_INSTALLATION_ABORTED,
    CHECKSUM_VALIDATED,
    PATCH_HOTSWAP_FAILED,
    PATCH_DOWNLOADED,
    PATCH_HOTSWAP_SUCCESS,
    PATCH_INSTALLER_TASK_SCHEDULED,
    PATCH_INSTALLER_TASK_SKIPPED,
    REMINDER_TASK_NOTIFICATION,
    NO_PROXY_DEFINED,
    RESOURCE_NOT_REACHABLE,
    SCHEDULE_DATE_AHEAD;

    public String get() {
        return name();
    }
}
