/**
 * Six audio MIME type strings, kept in a fixed order for lookup by index.
 */
interface MimeTypes {
    String[] mimeTypes = {"audio/x-wav", "audio/midi", "audio/tone", "audio/amr", "audio/x-mpeg", "application/vnd.smaf"};
}
