/*
 * Pairs a text string with a ConsentAuthor value in one mutable record.
 */
package uniffi.cr_android

data class ConsentParagraph (
    var `text`: kotlin.String, 
    var `author`: ConsentAuthor
) {
    companion object
}
