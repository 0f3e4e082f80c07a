/*
 * Entry point that switches TLS trust to the Windows root store when that key store type exists,
 * then starts the modeling-tool product through AppsAuth.
 */
package se.pelrabex.auth;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main {

  public static void main(String[] args) throws Exception {

    // Where the store type is missing, the default trust store stays and the failure is only
    // logged.
    try {
      KeyStore.getInstance("Windows-ROOT");
      System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");
    } catch (KeyStoreException ex) {
      Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Failed to set javax.net.ssl.trustStoreType=WINDOWS-ROOT", ex);
    }

    AppsAuth.startProduct("modeling-tool", "1.0", null, null);

  }
}
