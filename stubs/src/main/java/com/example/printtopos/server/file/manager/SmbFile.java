// Stand-in for the SMB file of the file-manager library CSharedPrinter imports; it hands on to jcifs.
package com.example.printtopos.server.file.manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;

import jcifs.smb.SmbFileOutputStream;

/** A share or file named by an smb:// URL, e.g. smb://host:445/printer/. */
public class SmbFile {

    private final jcifs.smb.SmbFile file;

    public SmbFile(String url) throws MalformedURLException {
        file = new jcifs.smb.SmbFile(url);
    }

    public boolean exists() throws SmbException {
        try {
            return file.exists();
        } catch (jcifs.smb.SmbException e) {
            throw new SmbException(e);
        }
    }

    /** One of jcifs.smb.SmbFile.TYPE_*: 32 for a printer share. */
    public int getType() throws SmbException {
        try {
            return file.getType();
        } catch (jcifs.smb.SmbException e) {
            throw new SmbException(e);
        }
    }

    /** Writes the stream as one job named jobName into this printer share. */
    public void print(InputStream input, String jobName) throws IOException {
        OutputStream out = new SmbFileOutputStream(new jcifs.smb.SmbFile(file, jobName));
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (jcifs.smb.SmbException e) {
            throw new SmbException(e);
        } finally {
            out.close();
        }
    }
}
