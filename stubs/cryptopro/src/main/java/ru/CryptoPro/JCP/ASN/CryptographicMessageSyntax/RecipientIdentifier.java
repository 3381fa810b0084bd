package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

/**
 * Stand-in for CryptoPro JCP's CMS RecipientIdentifier: the same choice as SignerIdentifier,
 * issuerAndSerialNumber or the subject key identifier kept as read.
 */
public class RecipientIdentifier extends SignerIdentifier {
}
