/*
 * Enumerates four modes; each Ov2ImportOptions carries one as duplicateMode.
 */
package com.ralnelin.app.data.importer.ov2

enum class DuplicateMode {
    SKIP,
    UPDATE,
    IMPORT_AS_NEW,
    REPLACE_LIST
}
