// Stand-in for the device-cloud SDK's firmware-update progress of one device (0..100).
package com.ixritec.machtalk.manager.message.channel;

public class UpdateProgressMessage {
    private final String from;
    private final int progress;

    public UpdateProgressMessage(String from, int progress) {
        this.from = from;
        this.progress = progress;
    }

    public String getFrom() {
        return from;
    }

    public int getProgress() {
        return progress;
    }
}
