/* Stand-in for media3's ExtractorsFactory: makes the extractors a progressive period feeds. */
package androidx.media3.extractor;

public interface ExtractorsFactory {
    Extractor[] createExtractors();
}
