/*
 * Computes an MD5 digest in steps: callers feed bytes through update, then doFinal pads the
 * message, appends its bit length and writes the 16-byte result. Bytes are packed little-endian
 * into 32-bit words, either staged in buffer or read straight from the caller's array, and
 * processWord collects them into the 16-word block. When the block fills, transform mixes it into
 * the four state values and clears it. doFinal ends with reset, so one instance can hash several
 * messages in turn.
 */
package com.nokia.imageexchange.client;

/**
 * Minimalistic MD5 digest implementation which supports updating with byte buffers.
 */
public final class Md5Digest {

  /**
   * Current block as 16 words; entries at and past wordCount are kept zero, which doFinal relies
   * on when padding.
   */
  private int[] words = new int[0x10];
  private byte[] buffer = new byte[0x04];
  /**
   * Filled entries in words, 0 to 15 between calls, since reaching 16 runs transform, which sets
   * it back to 0.
   */
  private int wordCount;
  private int bufferPos;
  /**
   * Total message bytes so far; doFinal turns it into the bit length stored in the last two words.
   */
  private long byteCount;

  /**
   * Chaining state carried from block to block; doFinal writes these four values, in this order,
   * as the digest.
   */
  private int stateA;
  private int stateB;
  private int stateC;
  private int stateD;

  public Md5Digest() {
    reset();
  }

  private void updateByte(byte b) {
    buffer[bufferPos++] = b;
    if (bufferPos == buffer.length) {
      processWord(buffer, 0);
      bufferPos = 0;
    }
    ++byteCount;
  }

  /**
   * Hashes the first count bytes of buf, starting at index 0. A count of zero or less changes
   * nothing. Bytes first complete any partial word, whole words are then read straight from buf,
   * and the rest is staged. Example: with bufferPos 2 and count 11, two bytes finish the pending
   * word, the middle loop takes two words (9 to 5 to 1), and one byte stays in buffer.
   */
  public final void update(byte[] buf, int count) {
    int p = 0;
    while ((bufferPos != 0) && (count > 0)) {
      updateByte(buf[p++]);
      --count;
    }
    while (count > buffer.length) {
      processWord(buf, p);
      p += buffer.length;
      count -= buffer.length;
      // The middle loop bypasses updateByte, so the byte total is advanced here instead.
      byteCount += buffer.length;
    }
    while (count > 0) {
      updateByte(buf[p++]);
      --count;
    }
  }

  private void processWord(byte[] x, int n) {
    // x[n] becomes the lowest byte; each mask strips the sign extension that promoting a byte to
    // int adds.
    words[wordCount++] = (x[n + 0x0]) & 0x000000FF |
                 ((x[n + 0x1] << 0x08) & 0x0000FF00) |
                 ((x[n + 0x2] << 0x10) & 0x00FF0000) |
                 ((x[n + 0x3] << 0x18) & 0xFF000000);
    if (wordCount == 0x10) {
      transform();
    }
  }

  /**
   * The cast to byte keeps only the low eight bits, so the signed shift in the last step gives the
   * same byte as an unsigned one.
   */
  private static void writeIntLE(int x, byte[] out, int n) {
    out[n] = (byte)x;
    out[n + 0x1] = (byte)(x >>> 8);
    out[n + 0x2] = (byte)(x >>> 16);
    out[n + 0x3] = (byte)(x >> 24);
  }

  /**
   * Finishes the digest and writes the 16 digest bytes to the start of out.
   */
  public final int doFinal(byte[] out, int n) {
    // The length is taken before padding because the padding bytes also pass through updateByte
    // and raise byteCount. If padding leaves 15 words, the two length words cannot fit, so that
    // block is hashed and the length goes into a fresh zeroed block. Example: 3 bytes give
    // bitCount 24; 0x80 completes the first word, then words[14] is 24 and words[15] is 0.
    long bitCount = byteCount << 3;
    updateByte((byte)0x80);
    while (bufferPos != 0) {
      updateByte((byte)0x0);
    }
    if (wordCount > 0xE) {
      transform();
    }
    words[0xE] = (int)bitCount;
    words[0xF] = (int)(bitCount >>> 32);
    transform();
    writeIntLE(stateA, out, 0x0);
    writeIntLE(stateB, out, 0x4);
    writeIntLE(stateC, out, 0x8);
    writeIntLE(stateD, out, 0xC);
    reset();
    return 0x10;
  }

  /**
   * Both the constructor and doFinal call this to clear all counters, staging bytes and block
   * words and to load the standard MD5 starting state.
   */
  private void reset() {
    byteCount = 0x0L;
    bufferPos = 0x0;
    for (int i = 0x0; i < buffer.length; i++) {
      buffer[i] = 0x0;
    }
    stateA = 0x67452301;
    stateB = 0xEFCDAB89;
    stateC = 0x98BADCFE;
    stateD = 0x10325476;
    wordCount = 0x0;
    for (int i = 0x0; i != words.length; i++) {
      words[i] = 0x0;
    }
  }

  private static int rotateLeft(int n, int shift) {
    return (n << shift) | (n >>> (32 - shift));
  }

  /**
   * Bitwise choice: y's bit where x is 1, z's bit where x is 0.
   */
  private static int funcF(int x, int y, int z) {
    return (x & y) | (~x & z);
  }

  /**
   * Bitwise choice keyed on z: x's bit where z is 1, y's bit where z is 0.
   */
  private static int funcG(int x, int y, int z) {
    return (x & z) | (y & ~z);
  }

  /**
   * Processes the 16 words of the current block and adds the result
   * to the digest state A, B, C, D.
   */
  private void transform() {
    // Works on local copies that are added back to the state at the end. The 64 steps form four
    // rounds of 16, each with its own mixing function, word order and rotations.
    int a = stateA;
    int b = stateB;
    int c = stateC;
    int d = stateD;
    a += funcF(b, c, d) + words[0] - 680876936;
    a = b + rotateLeft(a, 7);
    d += funcF(a, b, c) + words[1] - 389564586;
    d = a + rotateLeft(d, 12);
    c += funcF(d, a, b) + words[2] + 606105819;
    c = d + rotateLeft(c, 17);
    b += funcF(c, d, a) + words[3] - 1044525330;
    b = c + rotateLeft(b, 22);
    a += funcF(b, c, d) + words[4] - 176418897;
    a = b + rotateLeft(a, 7);
    d += funcF(a, b, c) + words[5] + 1200080426;
    d = a + rotateLeft(d, 12);
    c += funcF(d, a, b) + words[6] - 1473231341;
    c = d + rotateLeft(c, 17);
    b += funcF(c, d, a) + words[7] - 45705983;
    b = c + rotateLeft(b, 22);
    a += funcF(b, c, d) + words[8] + 1770035416;
    a = b + rotateLeft(a, 7);
    d += funcF(a, b, c) + words[9] - 1958414417;
    d = a + rotateLeft(d, 12);
    c += funcF(d, a, b) + words[10] - 42063;
    c = d + rotateLeft(c, 17);
    b += funcF(c, d, a) + words[11] - 1990404162;
    b = c + rotateLeft(b, 22);
    a += funcF(b, c, d) + words[12] + 1804603682;
    a = b + rotateLeft(a, 7);
    d += funcF(a, b, c) + words[13] - 40341101;
    d = a + rotateLeft(d, 12);
    c += funcF(d, a, b) + words[14] - 1502002290;
    c = d + rotateLeft(c, 17);
    b += funcF(c, d, a) + words[15] + 1236535329;
    b = c + rotateLeft(b, 22);
    // Second round: funcG, word index stepping by 5 modulo 16.
    a += funcG(b, c, d) + words[1] - 165796510;
    a = b + rotateLeft(a, 5);
    d += funcG(a, b, c) + words[6] - 1069501632;
    d = a + rotateLeft(d, 9);
    c += funcG(d, a, b) + words[11] + 643717713;
    c = d + rotateLeft(c, 14);
    b += funcG(c, d, a) + words[0] - 373897302;
    b = c + rotateLeft(b, 20);
    a += funcG(b, c, d) + words[5] - 701558691;
    a = b + rotateLeft(a, 5);
    d += funcG(a, b, c) + words[10] + 38016083;
    d = a + rotateLeft(d, 9);
    c += funcG(d, a, b) + words[15] - 660478335;
    c = d + rotateLeft(c, 14);
    b += funcG(c, d, a) + words[4] - 405537848;
    b = c + rotateLeft(b, 20);
    a += funcG(b, c, d) + words[9] + 568446438;
    a = b + rotateLeft(a, 5);
    d += funcG(a, b, c) + words[14] - 1019803690;
    d = a + rotateLeft(d, 9);
    c += funcG(d, a, b) + words[3] - 187363961;
    c = d + rotateLeft(c, 14);
    b += funcG(c, d, a) + words[8] + 1163531501;
    b = c + rotateLeft(b, 20);
    a += funcG(b, c, d) + words[13] - 1444681467;
    a = b + rotateLeft(a, 5);
    d += funcG(a, b, c) + words[2] - 51403784;
    d = a + rotateLeft(d, 9);
    c += funcG(d, a, b) + words[7] + 1735328473;
    c = d + rotateLeft(c, 14);
    b += funcG(c, d, a) + words[12] - 1926607734;
    b = c + rotateLeft(b, 20);
    // Third round: XOR of the other three values, word index stepping by 3.
    a += (b ^ c ^ d) + words[5] - 378558;
    a = b + rotateLeft(a, 4);
    d += (a ^ b ^ c) + words[8] - 2022574463;
    d = a + rotateLeft(d, 11);
    c += (d ^ a ^ b) + words[11] + 1839030562;
    c = d + rotateLeft(c, 16);
    b += (c ^ d ^ a) + words[14] - 35309556;
    b = c + rotateLeft(b, 23);
    a += (b ^ c ^ d) + words[1] - 1530992060;
    a = b + rotateLeft(a, 4);
    d += (a ^ b ^ c) + words[4] + 1272893353;
    d = a + rotateLeft(d, 11);
    c += (d ^ a ^ b) + words[7] - 155497632;
    c = d + rotateLeft(c, 16);
    b += (c ^ d ^ a) + words[10] - 1094730640;
    b = c + rotateLeft(b, 23);
    a += (b ^ c ^ d) + words[13] + 681279174;
    a = b + rotateLeft(a, 4);
    d += (a ^ b ^ c) + words[0] - 358537222;
    d = a + rotateLeft(d, 11);
    c += (d ^ a ^ b) + words[3] - 722521979;
    c = d + rotateLeft(c, 16);
    b += (c ^ d ^ a) + words[6] + 76029189;
    b = c + rotateLeft(b, 23);
    a += (b ^ c ^ d) + words[9] - 640364487;
    a = b + rotateLeft(a, 4);
    d += (a ^ b ^ c) + words[12] - 421815835;
    d = a + rotateLeft(d, 11);
    c += (d ^ a ^ b) + words[15] + 530742520;
    c = d + rotateLeft(c, 16);
    b += (c ^ d ^ a) + words[2] - 995338651;
    b = c + rotateLeft(b, 23);
    // Fourth round: word index stepping by 7.
    a += (c ^ (b | ~d)) + words[0] - 198630844;
    a = b + rotateLeft(a, 6);
    d += (b ^ (a | ~c)) + words[7] + 1126891415;
    d = a + rotateLeft(d, 10);
    c += (a ^ (d | ~b)) + words[14] - 1416354905;
    c = d + rotateLeft(c, 15);
    b += (d ^ (c | ~a)) + words[5] - 57434055;
    b = c + rotateLeft(b, 21);
    a += (c ^ (b | ~d)) + words[12] + 1700485571;
    a = b + rotateLeft(a, 6);
    d += (b ^ (a | ~c)) + words[3] - 1894986606;
    d = a + rotateLeft(d, 10);
    c += (a ^ (d | ~b)) + words[10] - 1051523;
    c = d + rotateLeft(c, 15);
    b += (d ^ (c | ~a)) + words[1] - 2054922799;
    b = c + rotateLeft(b, 21);
    a += (c ^ (b | ~d)) + words[8] + 1873313359;
    a = b + rotateLeft(a, 6);
    d += (b ^ (a | ~c)) + words[15] - 30611744;
    d = a + rotateLeft(d, 10);
    c += (a ^ (d | ~b)) + words[6] - 1560198380;
    c = d + rotateLeft(c, 15);
    b += (d ^ (c | ~a)) + words[13] + 1309151649;
    b = c + rotateLeft(b, 21);
    a += (c ^ (b | ~d)) + words[4] - 145523070;
    a = b + rotateLeft(a, 6);
    d += (b ^ (a | ~c)) + words[11] - 1120210379;
    d = a + rotateLeft(d, 10);
    c += (a ^ (d | ~b)) + words[2] + 718787259;
    c = d + rotateLeft(c, 15);
    b += (d ^ (c | ~a)) + words[9] - 343485551;
    b = c + rotateLeft(b, 21);
    stateA += a;
    stateB += b;
    stateC += c;
    stateD += d;
    // Clearing the block lets processWord start again at word 0 and lets doFinal assume unfilled
    // words are zero.
    wordCount = 0;
    for (int i = 0; i != words.length; i++) {
      words[i] = 0;
    }
  }
}
