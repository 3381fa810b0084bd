package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import stubs.cryptopro.SetOf;

/**
 * Stand-in for CryptoPro JCP's CMS SignerInfos, a SET OF SignerInfo.
 */
public class SignerInfos extends SetOf<SignerInfo> {

    public SignerInfos() {
        super(SignerInfo.class, 0);
    }

    public SignerInfos(int size) {
        super(SignerInfo.class, size);
    }
}
