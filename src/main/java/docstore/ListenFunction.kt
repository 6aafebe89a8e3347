/*
 * Holds a query, its settings and its listener until a client is known. attach starts the listen
 * on that client and returns the registration that can later mute it.
 */
package docstore

import docquery.AsyncEventListener
import docquery.DocClient
import docquery.DocumentQuery
import docquery.ListenSettings

class ListenFunction(
    private val query: DocumentQuery,
    private val options: ListenSettings,
    private val listener: AsyncEventListener<Map<String, Any?>?>
) {
    fun attach(client: DocClient) = client.listen(query, options, listener)
}
