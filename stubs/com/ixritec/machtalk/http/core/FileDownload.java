// Stand-in for the device-cloud SDK's downloaded file: the open response stream.
package com.ixritec.machtalk.http.core;

import java.io.InputStream;

public class FileDownload {
    private final InputStream inputStream;

    public FileDownload(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
