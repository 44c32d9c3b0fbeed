/*
 * Name normalization strategy that FileName.normalize applies once installed via setNormalizer.
 */
package app.access;

public interface Normalizer2 {
    String normalize(String name);

    boolean isNormalized(String name);
}
