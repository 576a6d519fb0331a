// Stand-in for the SMB exception of the file-manager library CSharedPrinter imports; it wraps jcifs's.
package com.example.printtopos.server.file.manager;

import java.io.IOException;

public class SmbException extends IOException {
    public SmbException(jcifs.smb.SmbException cause) {
        super(cause.getMessage(), cause);
    }
}
