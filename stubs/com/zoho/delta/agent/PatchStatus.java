// Stand-in for the status message that the patch agent posts to its listeners.
package com.zoho.delta.agent;

import java.time.LocalDateTime;

public class PatchStatus {

    private final String code;
    private final String message;
    private final LocalDateTime patchFetchTime;
    private final LocalDateTime scheduledTime;

    public PatchStatus(String code, String message, LocalDateTime patchFetchTime, LocalDateTime scheduledTime) {
        this.code = code;
        this.message = message;
        this.patchFetchTime = patchFetchTime;
        this.scheduledTime = scheduledTime;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public LocalDateTime getPatchFetchTime() {
        return patchFetchTime;
    }

    public LocalDateTime getScheduledTime() {
        return scheduledTime;
    }
}
