/*
 * Three flags, all off unless set, that travel with a query from ListenFunction to
 * DocClient.listen.
 */
package docquery

/**
 * How a listen is set up. The in-memory client delivers the stored document once, whatever these say.
 */
class ListenSettings {
    var includeDocumentMetadataChanges = false
    var includeQueryMetadataChanges = false
    var waitForSyncWhenOnline = false
}
