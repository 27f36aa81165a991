/*
 * Implements a byte-oriented LZ77 compressor with two levels, and the decompressor that reverses
 * it. Output starts with a header: the first byte holds a compressed flag, a long-header flag, the
 * level in bits 2–3 and the constant 0x40, and is followed by the compressed and raw sizes as
 * 4-byte little-endian fields. The body is a series of 32-bit flag words, each followed by up to
 * 31 tokens; one flag bit per token tells a literal byte from a match. Level 1 matches name a
 * 10-bit hash that decompress resolves through a table it builds from its own output, while level
 * 3 matches carry an explicit backward distance.
 */
package protocol;

public final class Compressor
{
    /**
     * Bit 1 of the first byte selects the 9-byte header, which writeHeader always sets; without
     * that bit the header is 3 bytes and the length is a single byte.
     */
    static int getHeaderSize(final byte[] s) {
        return ((s[0] & 0x2) == 0x2) ? 9 : 3;
    }
    
    /**
     * Bytes are combined with the first one lowest, and the 0xFFL mask stops sign extension. For
     * example, bytes 0x34, 0x12 with where 2 give 0x1234 rather than a negative value.
     */
    static long readLittleEndian(final byte[] s, final int idx, final int where) {
        long rv = 0L;
        for (int i = 0; i < where; ++i) {
            rv |= (s[idx + i] & 0xFFL) << i * 8;
        }
        return rv;
    }
    
    /**
     * Stores the low where bytes of v, least significant first, and drops all higher bits,
     * including the sign extension of a negative int token.
     */
    static void writeLittleEndian(final byte[] s, final int idx, final long v, final int where) {
        for (int i = 0; i < where; ++i) {
            s[idx + i] = (byte)(v >>> i * 8);
        }
    }
    
    /**
     * Bit 0 is the compressed flag, bit 1 the long-header flag, bits 2–3 the level, plus 0x40, so
     * level 3 compressed data gets 1|2|12|64 = 0x4F. The compressed size goes at offset 1 and the
     * raw size at offset 5, which is where getDecompressedLength reads it.
     */
    private static void writeHeader(final byte[] s, final int v, final boolean isCompressed, final int rawSize, final int compressedSize) {
        s[0] = (byte)((isCompressed ? 1 : 0) | 0x2);
        s[0] |= (byte)(v << 2);
        s[0] |= 0x40;
        s[0] |= 0;
        writeLittleEndian(s, 1, compressedSize, 4);
        writeLittleEndian(s, 5, rawSize, 4);
    }
    
    // Compresses at level 1 or 3; input that does not shrink enough is stored uncompressed behind a 9-byte header.
    public static byte[] compress(final byte[] s, final int mode) {
        int oldPointer = 0;
        // Output is built here and then copied into an array of exactly newPointer bytes once the
        // final size is known.
        final byte[] result = new byte[s.length + 400];
        // Level 1 only: holds the 3-byte value last seen in each hash slot, so that a hash
        // collision can be told apart from a real match.
        final int[] longshortTable = new int[1024];
        // Per hash slot: at level 1 a marker that is set when a literal is emitted, at level 3 a
        // running insertion count that picks the next bucket row.
        final byte[] bucketTable = new byte[1024];
        // Matching stops 11 bytes before the end so that the multi-byte reads and the match
        // extension stay inside s; the tail is sent as literals. Inputs shorter than 11 bytes make
        // this negative and skip matching entirely.
        final int lastOldPointerForThreeByteReads = s.length - 6 - 4 - 1;
        int[][] buckets;
        // Level 1 keeps one position per hash; level 3 keeps up to 16 per hash in rotating rows,
        // which gives it more match candidates.
        if (mode == 1) {
            buckets = new int[1][1024];
        }
        else {
            if (mode != 3) {
                throw new RuntimeException("Java version only supports level 1 and 3");
            }
            buckets = new int[16][1024];
        }
        // Empty input yields an empty array with no header.
        if (s.length != 0) {
            int longLiteralLength = 0;
            int pivot = 0;
            if (0 <= lastOldPointerForThreeByteReads) {
                pivot = (int)readLittleEndian(s, 0, 3);
            }
            // The first flag word is reserved right after the 9-byte header, so tokens start at
            // 13; each later flag word is reserved the same way at the current output position.
            int flagWordPointer = 9;
            int newPointer = 13;
            // Bit 31 is a sentinel that moves down one place per token while match bits enter at
            // the top. After 31 tokens the sentinel sits at bit 0 and the word is full.
            long flagWord = 2147483648L;
            while (oldPointer <= lastOldPointerForThreeByteReads) {
                // The right shift drops the sentinel, which puts token 1 in bit 0 and token 31 in
                // bit 30. Bit 31 is set as the end marker; decompress sees it as a flag value of 1
                // once all token bits have been shifted out.
                if ((0x1L & flagWord) == 0x1L) {
                    // Checked only when a flag word fills: past three quarters of the input,
                    // output that has not shrunk by at least 1/32 is abandoned. For s.length 1000
                    // and oldPointer 800 the limit is 800 − 25 = 775, so newPointer 780 returns
                    // the stored form.
                    if (oldPointer > (s.length >> 2) * 3 && newPointer > oldPointer - (oldPointer >> 5)) {
                        final byte[] arrayB = new byte[s.length + 9];
                        writeHeader(arrayB, mode, false, s.length, s.length + 9);
                        System.arraycopy(s, 0, arrayB, 9, s.length);
                        return arrayB;
                    }
                    writeLittleEndian(result, flagWordPointer, flagWord >>> 1 | 0x80000000L, 4);
                    flagWordPointer = newPointer;
                    flagWord = 2147483648L;
                    newPointer += 4;
                }
                // This block continues the loop itself, so the code after it runs only for level
                // 3.
                if (mode == 1) {
                    // Folds the three bytes at oldPointer into a 10-bit slot index; decompress
                    // computes the same hash when it builds its table.
                    final int hash = (pivot >>> 12 ^ pivot) & 0x3FF;
                    final int offset = buckets[0][hash];
                    // Zero only if the slot last held the same three bytes.
                    final int pivotDiff = longshortTable[hash] ^ pivot;
                    longshortTable[hash] = pivot;
                    buckets[0][hash] = oldPointer;
                    int endRunPointer;
                    // A match needs equal bytes, a slot already marked by a literal, and a
                    // distance above 2. Distance 1 is allowed only inside a run where the three
                    // bytes before and the two after oldPointer all equal s[oldPointer] and at
                    // least three consecutive literals came before.
                    if (pivotDiff == 0 && bucketTable[hash] != 0 && (oldPointer - offset > 2 || (oldPointer == offset + 1 && longLiteralLength >= 3 && oldPointer > 3 && s[oldPointer] == s[oldPointer - 3] && s[oldPointer] == s[oldPointer - 2] && s[oldPointer] == s[oldPointer - 1] && s[oldPointer] == s[oldPointer + 1] && s[oldPointer] == s[oldPointer + 2]))) {
                        flagWord = flagWord >>> 1 | 0x80000000L;
                        // If the 4th byte differs the match is 3 bytes long, written as length
                        // code 1 (1 + 2 = 3) next to the hash in bits 4–15.
                        if (s[offset + 3] != s[oldPointer + 3]) {
                            final int newVal = hash << 4 | 0x1;
                            result[newPointer + 0] = (byte)newVal;
                            result[newPointer + 1] = (byte)(newVal >>> 8);
                            endRunPointer = oldPointer + 3;
                            newPointer += 2;
                        }
                        else {
                            // Caps the match at 255 bytes and at the input left before its last
                            // four bytes.
                            final int maxEndReadPointer = (s.length - 4 - oldPointer + 1 - 1 > 255) ? 255 : (s.length - 4 - oldPointer + 1 - 1);
                            endRunPointer = oldPointer + 4;
                            if (s[offset + endRunPointer - oldPointer] == s[endRunPointer]) {
                                ++endRunPointer;
                                if (s[offset + endRunPointer - oldPointer] == s[endRunPointer]) {
                                    ++endRunPointer;
                                    while (s[endRunPointer - oldPointer + offset] == s[endRunPointer] && endRunPointer - oldPointer < maxEndReadPointer) {
                                        ++endRunPointer;
                                    }
                                }
                            }
                            int runLength = endRunPointer - oldPointer;
                            final int hashBits = hash << 4;
                            // Lengths 4–17 go into the 4-bit code as length − 2 in a 2-byte token.
                            // Longer ones use 3 bytes with code 0 and the full length in the third
                            // byte. Example: length 10 with hash 5 gives bytes 0x58, 0x00.
                            if (runLength < 18) {
                                runLength -= 2;
                                final int newVal = runLength | hashBits;
                                result[newPointer + 0] = (byte)newVal;
                                result[newPointer + 1] = (byte)(newVal >>> 8);
                                newPointer += 2;
                            }
                            else {
                                writeLittleEndian(result, newPointer, runLength << 16 | hashBits, 3);
                                newPointer += 3;
                            }
                        }
                        pivot = (int)readLittleEndian(s, endRunPointer, 3);
                        longLiteralLength = 0;
                    }
                    else {
                        ++longLiteralLength;
                        bucketTable[hash] = 1;
                        result[newPointer] = s[oldPointer];
                        flagWord >>>= 1;
                        endRunPointer = oldPointer + 1;
                        ++newPointer;
                        // Rolls the 3-byte window forward: the low byte is dropped and
                        // s[oldPointer + 3] enters at the top, so b0 b1 b2 becomes b1 b2 b3.
                        pivot = (pivot >>> 8 & 0xFFFF | (s[endRunPointer + 2] & 0xFF) << 16);
                    }
                    oldPointer = endRunPointer;
                    continue;
                }
                int threeByteReads = (int)readLittleEndian(s, oldPointer, 3);
                final int maxRunLength = (s.length - 4 - oldPointer + 1 - 1 > 255) ? 255 : (s.length - 4 - oldPointer + 1 - 1);
                final int hash = (threeByteReads >>> 12 ^ threeByteReads) & 0x3FF;
                final byte unique = bucketTable[hash];
                int bestLength = 0;
                int bestOffset = 0;
                // Scans only the rows filled so far; once the count passes 127 the byte turns
                // negative and all 16 rows are scanned.
                for (int i = 0; i < 16 && (unique > i || unique < 0); ++i) {
                    final int temp = buckets[i][hash];
                    // The first three bytes are checked directly because a row holds any earlier
                    // position with this hash; a distance of at least 3 is required.
                    if ((byte)threeByteReads == s[temp] && (byte)(threeByteReads >>> 8) == s[temp + 1] && (byte)(threeByteReads >>> 16) == s[temp + 2] && temp < oldPointer - 2) {
                        int runLength = 3;
                        while (s[temp + runLength] == s[oldPointer + runLength] && runLength < maxRunLength) {
                            ++runLength;
                        }
                        // On equal length the later position wins, since its shorter distance can
                        // use a smaller token.
                        if (runLength > bestLength || (runLength == bestLength && temp > bestOffset)) {
                            bestLength = runLength;
                            bestOffset = temp;
                        }
                    }
                }
                // Rows are overwritten in rotation, so each hash remembers its 16 most recent
                // positions.
                buckets[unique & 0xF][hash] = oldPointer;
                bucketTable[hash] = (byte)(unique + 1);
                // The distance must fit the 17-bit fields of the longer tokens.
                if (bestLength >= 3 && oldPointer - bestOffset < 131071) {
                    final int distance = oldPointer - bestOffset;
                    // Positions inside the match are hashed as well, so later matches can start
                    // within it.
                    for (int i = 1; i < bestLength; ++i) {
                        threeByteReads = (int)readLittleEndian(s, oldPointer + i, 3);
                        final int subHash = (threeByteReads >>> 12 ^ threeByteReads) & 0x3FF;
                        buckets[bucketTable[subHash]++ & 0xF][subHash] = oldPointer + i;
                    }
                    oldPointer += bestLength;
                    flagWord = flagWord >>> 1 | 0x80000000L;
                    // The low two bits tell token kinds apart: 00 is one byte, length 3, distance
                    // ≤ 63; 01 is two bytes, length 3, distance ≤ 16383; 10 is two bytes, length
                    // 3–18, distance ≤ 1023. Tag 11 is either three bytes, with length − 2 in bits
                    // 2–6 and the distance in bits 7–23, or four bytes, with bits 2–6 zero, length
                    // − 3 in bits 7–14 and the distance from bit 15.
                    if (bestLength == 3 && distance <= 63) {
                        writeLittleEndian(result, newPointer, distance << 2, 1);
                        ++newPointer;
                    }
                    else if (bestLength == 3 && distance <= 16383) {
                        writeLittleEndian(result, newPointer, distance << 2 | 1, 2);
                        newPointer += 2;
                    }
                    else if (bestLength <= 18 && distance <= 1023) {
                        writeLittleEndian(result, newPointer, (bestLength - 3) << 2 | distance << 6 | 2, 2);
                        newPointer += 2;
                    }
                    else if (bestLength <= 33) {
                        // Example: length 20 and distance 500 give 18 << 2 | 500 << 7 | 3 = 64075.
                        // The low 7 bits are 75, not 3, so decompress picks this form and recovers
                        // 500 and 20; length − 2 is always at least 1 here.
                        writeLittleEndian(result, newPointer, (bestLength - 2) << 2 | distance << 7 | 3, 3);
                        newPointer += 3;
                    }
                    else {
                        // Lengths 34–255. The int expression can reach the sign bit, but only its
                        // low 4 bytes are written.
                        writeLittleEndian(result, newPointer, (bestLength - 3) << 7 | distance << 15 | 3, 4);
                        newPointer += 4;
                    }
                }
                else {
                    result[newPointer] = s[oldPointer];
                    flagWord >>>= 1;
                    ++oldPointer;
                    ++newPointer;
                }
            }
            // Bytes after the matching region are always literals, and they still take flag-word
            // slots.
            while (oldPointer <= s.length - 1) {
                if ((0x1L & flagWord) == 0x1L) {
                    writeLittleEndian(result, flagWordPointer, flagWord >>> 1 | 0x80000000L, 4);
                    flagWord = 2147483648L;
                    flagWordPointer = newPointer;
                    newPointer += 4;
                }
                result[newPointer] = s[oldPointer];
                ++oldPointer;
                ++newPointer;
                flagWord >>>= 1;
            }
            // Moves the sentinel down to bit 0, filling unused slots with zero bits, so the last
            // word has the same layout as a full one.
            while ((0x1L & flagWord) != 0x1L) {
                flagWord >>>= 1;
            }
            writeLittleEndian(result, flagWordPointer, flagWord >>> 1 | 0x80000000L, 4);
            // The header overwrites bytes 0–8 last, once the compressed size is known.
            writeHeader(result, mode, true, s.length, newPointer);
            final byte[] s2 = new byte[newPointer];
            System.arraycopy(result, 0, s2, 0, newPointer);
            return s2;
        }
        return new byte[0];
    }
    
    public static long getDecompressedLength(final byte[] s) {
        // With a 3-byte header the length is the single byte at offset 2; otherwise it is the raw
        // size at offset 5.
        return (getHeaderSize(s) == 9) ? readLittleEndian(s, 5, 4) : readLittleEndian(s, 2, 1);
    }
    
    public static byte[] decompress(final byte[] s) {
        int pos = 0;
        long flag = 1L;
        final long declaredLength = getDecompressedLength(s);
        // A single match token expands to at most 258 bytes; stored data is copied as is.
        final long maxLength = ((s[0] & 0x1) == 0x1) ? (long)s.length * 258L : (long)(s.length - getHeaderSize(s));
        // Rejects lengths this input could not produce before the output array is allocated.
        if (declaredLength < 0L || declaredLength > maxLength) {
            throw new IllegalArgumentException("Invalid decompressed length: " + declaredLength);
        }
        final int dLength = (int)declaredLength;
        byte[] D = new byte[dLength];
        final int[] ht = new int[1024];
        final byte[] lt = new byte[1024];
        // Mirrors the limit in compress: from this position on the stream holds only literals,
        // which the loop after the main one handles.
        final int lastDecompressedByte = dLength - 6 - 4 - 1;
        int lastHashed = -1;
        int idx = getHeaderSize(s);
        int cache = 0;
        final int level = s[0] >>> 2 & 0x3;
        if (level != 1 && level != 3) {
            throw new RuntimeException("Java version only supports level 1 and 3");
        }
        // Stored data: the declared number of bytes after the header is returned unchanged.
        if ((s[0] & 0x1) != 0x1) {
            D = new byte[dLength];
            System.arraycopy(s, getHeaderSize(s), D, 0, dLength);
            return D;
        }
        while (true) {
            // A flag of 1 means only the sentinel is left, so the next 4 bytes are a new flag
            // word. cache is then preloaded with the next token's bytes: 3 of them for level 1, 4
            // for level 3.
            if (flag == 1L) {
                flag = readLittleEndian(s, idx, 4);
                idx += 4;
                if (pos <= lastDecompressedByte) {
                    if (level == 1) {
                        cache = (int)readLittleEndian(s, idx, 3);
                    }
                    else {
                        cache = (int)readLittleEndian(s, idx, 4);
                    }
                }
            }
            if ((0x1L & flag) != 0x1L) {
                // Breaking here hands the remaining bytes to the tail loop, which ignores flag
                // bits.
                if (pos > lastDecompressedByte) {
                    break;
                }
                D[pos] = s[idx];
                ++pos;
                ++idx;
                flag >>>= 1;
                if (level == 1) {
                    // Hashes each position up to pos − 3, the last one whose three bytes are all
                    // written, so that later level 1 tokens can refer to it.
                    while (lastHashed < pos - 3) {
                        ++lastHashed;
                        final int hash = (int)readLittleEndian(D, lastHashed, 3);
                        ht[(hash ^ hash >>> 12) & 0x3FF] = lastHashed;
                        lt[(hash ^ hash >>> 12) & 0x3FF] = 1;
                    }
                    // Slides cache one byte forward, like the rolling pivot in compress.
                    cache = (cache >> 8 & 0xFFFF | (s[idx + 2] & 0xFF) << 16);
                }
                else {
                    cache = (cache >> 8 & 0xFFFF | (s[idx + 2] & 0xFF) << 16 | (s[idx + 3] & 0xFF) << 24);
                }
            }
            else {
                flag >>>= 1;
                int ref;
                if (level == 1) {
                    // Bits 4–15 hold the hash written by compress; the position stored for it is
                    // the copy source.
                    ref = ht[cache >>> 4 & 0xFFF];
                    int len;
                    // A nonzero low nibble is length − 2 in a 2-byte token; zero means a 3-byte
                    // token with the length in its third byte.
                    if ((cache & 0xF) != 0x0) {
                        len = (cache & 0xF) + 2;
                        idx += 2;
                    }
                    else {
                        len = (s[idx + 2] & 0xFF);
                        idx += 3;
                    }
                    // Copies forward one byte at a time so that an overlapping source repeats
                    // data: ref = pos − 1 with length 5 writes the same byte five times.
                    D[pos + 0] = D[ref + 0];
                    D[pos + 1] = D[ref + 1];
                    D[pos + 2] = D[ref + 2];
                    for (int i = 3; i < len; ++i) {
                        D[pos + i] = D[ref + i];
                    }
                    pos += len;
                    int hash = (int)readLittleEndian(D, lastHashed + 1, 3);
                    // Hashes positions up to the start of the match, rolling the 3-byte value;
                    // positions inside the copied run are skipped by setting lastHashed below.
                    while (lastHashed < pos - len) {
                        ++lastHashed;
                        final int insert = (hash >>> 12 ^ hash) & 0x3FF;
                        ht[insert] = lastHashed;
                        lt[insert] = 1;
                        hash = hash >>> 8 & 0xFFFF | (D[lastHashed + 3] & 0xFF) << 16;
                    }
                    cache = (int)readLittleEndian(s, idx, 3);
                }
                else {
                    // The branches decode the tags in the same order compress checks them: 00, 01,
                    // 10, then 11 split by whether bits 2–6 are zero.
                    if ((cache & 0x3) == 0x0) {
                        final int offset = (cache & 0xFF) >>> 2;
                        idx += 1;
                        ref = pos - offset;
                        final int len = 3;
                        D[pos + 0] = D[ref + 0];
                        D[pos + 1] = D[ref + 1];
                        D[pos + 2] = D[ref + 2];
                        for (int i = 3; i < len; ++i) {
                            D[pos + i] = D[ref + i];
                        }
                        pos += len;
                    }
                    else if ((cache & 0x2) == 0x0) {
                        final int offset = (0xFFFF & cache) >>> 2;
                        idx += 2;
                        ref = pos - offset;
                        final int len = 3;
                        D[pos + 0] = D[ref + 0];
                        D[pos + 1] = D[ref + 1];
                        D[pos + 2] = D[ref + 2];
                        for (int i = 3; i < len; ++i) {
                            D[pos + i] = D[ref + i];
                        }
                        pos += len;
                    }
                    else if ((cache & 0x1) == 0x0) {
                        final int offset = (0xFFFF & cache) >>> 6;
                        final int len = (cache >>> 2 & 0xF) + 3;
                        idx += 2;
                        ref = pos - offset;
                        D[pos + 0] = D[ref + 0];
                        D[pos + 1] = D[ref + 1];
                        D[pos + 2] = D[ref + 2];
                        for (int i = 3; i < len; ++i) {
                            D[pos + i] = D[ref + i];
                        }
                        pos += len;
                    }
                    else if ((cache & 0x7F) != 0x3) {
                        final int offset = cache >>> 7 & 0x1FFFF;
                        final int len = (cache >>> 2 & 0x1F) + 2;
                        idx += 3;
                        ref = pos - offset;
                        D[pos + 0] = D[ref + 0];
                        D[pos + 1] = D[ref + 1];
                        D[pos + 2] = D[ref + 2];
                        for (int i = 3; i < len; ++i) {
                            D[pos + i] = D[ref + i];
                        }
                        pos += len;
                    }
                    else {
                        final int offset = cache >>> 15;
                        final int len = (cache >>> 7 & 0xFF) + 3;
                        idx += 4;
                        ref = pos - offset;
                        D[pos + 0] = D[ref + 0];
                        D[pos + 1] = D[ref + 1];
                        D[pos + 2] = D[ref + 2];
                        for (int i = 3; i < len; ++i) {
                            D[pos + i] = D[ref + i];
                        }
                        pos += len;
                    }
                    cache = (int)readLittleEndian(s, idx, 4);
                }
                // Marks the copied run as hashed; at level 1 this keeps positions inside a match
                // out of the table.
                lastHashed = pos - 1;
            }
        }
        // Every remaining byte is a literal. A flag word met on the way is skipped unread, and the
        // sentinel restarts at bit 31 so that it reaches 1 after 31 bytes.
        while (pos <= dLength - 1) {
            if (flag == 1L) {
                idx += 4;
                flag = 2147483648L;
            }
            D[pos] = s[idx];
            ++pos;
            ++idx;
            flag >>>= 1;
        }
        return D;
    }
}
