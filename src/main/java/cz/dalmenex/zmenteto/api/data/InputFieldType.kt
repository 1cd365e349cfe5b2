/*
 * Enumerates five input-field kinds as plain constants with no extra data.
 */
package cz.dalmenex.zmenteto.api.data

enum class InputFieldType {
    TEXT,
    EMAIL,
    GPS,
    TEXTAREA,
    DATETIME
}
