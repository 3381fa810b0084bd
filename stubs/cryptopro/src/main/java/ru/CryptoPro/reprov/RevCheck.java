package ru.CryptoPro.reprov;

import java.security.Provider;

/**
 * Plain stand-in for CryptoPro JCP's revocation provider "RevCheck": the project asks it for no
 * service, so it is registered by name only.
 */
public class RevCheck extends Provider {

    public RevCheck() {
        super("RevCheck", "1.0", "Revocation provider (plain stand-in)");
    }
}
