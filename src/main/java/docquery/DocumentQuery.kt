/*
 * Names one document by its slash-separated path, the key DocClient looks up. The private
 * constructor makes atPath the only way to build one.
 */
package docquery

class DocumentQuery private constructor(val path: String) {
    companion object {
        fun atPath(path: String) = DocumentQuery(path)
    }
}
