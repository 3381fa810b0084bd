package ru.welvatec.passportreader;

/**
 * Image format of the recognition result, with the engine's index of that format.
 */
public enum ImageType {
    BMP(0),
    JPEG(1),
    PNG(2),
    TIFF(3);

    /**
     * Each index is set explicitly, so reordering the constants leaves the indices unchanged.
     */
    private final int passportReaderInternalIndex;

    ImageType(int passportReaderInternalIndex) {
        this.passportReaderInternalIndex = passportReaderInternalIndex;
    }

    public int getPassportReaderInternalIndex() {
        return passportReaderInternalIndex;
    }
}
