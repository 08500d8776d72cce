/*
 * Reads OV2 records from a stream one at a time, hands each usable type-2 point to onRecord, and
 * tallies everything else into an Ov2ParseReport. Each pass reads a header through the stream
 * readIntLE, then pulls the payload through readPayload and readFully, and decodes coordinates and
 * name from those bytes. A cut-off header, an undersized size or a short payload stops the whole
 * parse. A bad single record is only counted and passed over.
 */
package com.ralnelin.app.data.importer.ov2

import java.io.ByteArrayOutputStream
import java.io.InputStream

class Ov2Parser {
    /**
     * maxRecords caps the records given to onRecord, not the records read. With null, reading goes
     * on until the stream ends or a framing error stops it. Records reach the callback as they are
     * decoded, before the report is returned.
     */
    fun parse(
        input: InputStream,
        maxRecords: Int? = null,
        onRecord: (Ov2PoiRecord) -> Unit
    ): Ov2ParseReport {
        var processed = 0
        var valid = 0
        var skipped = 0
        var errors = 0
        // Each type code other than 2 that is met, kept once.
        val unsupported = mutableSetOf<Int>()

        while (maxRecords == null || valid < maxRecords) {
            // Record header: 1-byte type followed by a little-endian size that includes the 5 header bytes
            val recordType = input.read()
            if (recordType < 0) {
                break
            }
            // A stream that ends inside the four size bytes is an error and ends parsing, since no
            // later record boundary can be found.
            val recordSize = readIntLE(input) ?: run {
                errors += 1
                break
            }
            // Counts every record with a complete header, including ones that are later skipped.
            processed += 1

            // A size below 5 cannot cover its own header, so the next record's position is unknown
            // and parsing stops. This includes negative sizes from a set top bit.
            if (recordSize < 5) {
                errors += 1
                break
            }
            // A skipper record (type 1) gives the size of its whole block; the record itself holds
            // only four coordinates, and the records of its block follow it.
            val payloadLength = if (recordType == 1) 16 else recordSize - 5
            // A payload cut short by end of stream is an error and ends parsing.
            val payload = readPayload(input, payloadLength) ?: run {
                errors += 1
                break
            }

            // Other record types are passed over using their declared size, a skipper record using
            // its own.
            if (recordType != 2) {
                skipped += 1
                unsupported.add(recordType)
                continue
            }

            // Eight coordinate bytes plus at least one name byte are needed.
            if (payload.size < 9) {
                skipped += 1
                errors += 1
                continue
            }

            val lonInt = readIntLE(payload, 0)
            val latInt = readIntLE(payload, 4)
            val nameRaw = payload.copyOfRange(8, payload.size)
            // The name runs from offset 8 up to the first zero byte, decoded as UTF-8.
            val name = decodeNullTerminated(nameRaw).trim()

            if (name.isBlank()) {
                skipped += 1
                continue
            }

            // Coordinates are stored in units of 1/100000 degree
            val lon = lonInt / 100000.0
            val lat = latInt / 100000.0
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) {
                skipped += 1
                continue
            }

            // valid counts only records passed to onRecord, so skipped points do not use up
            // maxRecords.
            onRecord(Ov2PoiRecord(name = normalizeLabel(name), latitude = lat, longitude = lon))
            valid += 1
        }

        return Ov2ParseReport(
            processed = processed,
            valid = valid,
            skipped = skipped,
            errors = errors,
            unsupportedTypes = unsupported
        )
    }

    /**
     * Each run of whitespace becomes one space, e.g. "A \t B" gives "A B", and the result is
     * capped at 200 characters.
     */
    private fun normalizeLabel(value: String): String {
        val compressed = value.replace(Regex("\\s+"), " ").trim()
        return if (compressed.length > 200) compressed.take(200) else compressed
    }

    private fun decodeNullTerminated(bytes: ByteArray): String {
        val out = ByteArrayOutputStream(bytes.size)
        for (b in bytes) {
            if (b.toInt() == 0) {
                break
            }
            out.write(b.toInt())
        }
        // Bytes after the first zero are dropped.
        return out.toByteArray().toString(Charsets.UTF_8)
    }

    /**
     * Returns null if any of the four reads hits end of stream. The bytes are combined least
     * significant first.
     */
    private fun readIntLE(input: InputStream): Int? {
        val b0 = input.read()
        val b1 = input.read()
        val b2 = input.read()
        val b3 = input.read()
        if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
            return null
        }
        return b0 and 0xFF or
                ((b1 and 0xFF) shl 8) or
                ((b2 and 0xFF) shl 16) or
                ((b3 and 0xFF) shl 24)
    }

    /**
     * The caller must keep offset + 3 inside data; parse ensures this by requiring at least 9
     * payload bytes.
     */
    private fun readIntLE(data: ByteArray, offset: Int): Int {
        return (data[offset].toInt() and 0xFF) or
                ((data[offset + 1].toInt() and 0xFF) shl 8) or
                ((data[offset + 2].toInt() and 0xFF) shl 16) or
                ((data[offset + 3].toInt() and 0xFF) shl 24)
    }

    private fun readPayload(input: InputStream, length: Int): ByteArray? {
        // Buffering at most 8192 bytes at first means a large declared size is not allocated up
        // front.
        val out = ByteArrayOutputStream(minOf(length, 8192))
        val chunk = ByteArray(8192)
        var remaining = length
        while (remaining > 0) {
            val target = minOf(remaining, chunk.size)
            val read = readFully(input, chunk, target)
            out.write(chunk, 0, read)
            // A short chunk means the stream ended, so the partial payload is discarded.
            if (read != target) {
                return null
            }
            remaining -= read
        }
        return out.toByteArray()
    }

    /**
     * Loops because one read may return fewer bytes than asked. It returns fewer than target only
     * at end of stream.
     */
    private fun readFully(input: InputStream, buffer: ByteArray, target: Int): Int {
        var offset = 0
        while (offset < target) {
            val read = input.read(buffer, offset, target - offset)
            if (read < 0) {
                break
            }
            offset += read
        }
        return offset
    }
}
