/*
 * Implements a counting Bloom filter over URL strings. Each URL is hashed by salted MD5 into
 * bitSize ints, each int is folded into a bit position, and a URL counts as present when all of
 * its bits are set. Per-bit counters let delete clear a bit only when no other added URL still
 * uses it, and exist can report false positives.
 */
package org.jaldevex.melospider.filter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.BitSet;

/**
 * 默认的过滤器，依靠bloom filter工作原理实现
 */
public class DefaultFilter implements Filter {

    // 默认的对于每一个元素计算的hash值个数
    private int bitSize;
    // 存储对象的个数
    private int elementSize;

    // 位图的大小
    private int bitSetSize;
    // 已添加对象的个数
    private int addedElementNum;

    // 真正存储信息的位图
    private BitSet bitSet;
    // 每一位被多少个已添加的对象使用
    private int[] counts;

    private MessageDigest digestFunction;

    public DefaultFilter(int bitSize, int elementSize) {
        // MD5摘要算法, 用于计算hash值
        try {
            this.digestFunction = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            this.digestFunction = null;
        }
        this.bitSize = bitSize;
        this.elementSize = elementSize;

        // Total bits grow with both factors; for example, 3 hashes per URL and 1000 expected URLs
        // give 3000 bits and 3000 counters.
        this.bitSetSize = this.bitSize * this.elementSize;
        this.bitSet = new BitSet(this.bitSetSize);
        this.counts = new int[this.bitSetSize];
        this.addedElementNum = 0;
    }

    @Override
    public void add(String url) {
        int[] arr = this.hash(url);
        for (int index : arr) {
            // 将每个hash值映射到位图中
            this.bitSet.set(Math.abs(index % bitSetSize), true);
            // If a URL's hashes land on the same position twice, that counter is incremented
            // twice, and delete decrements it twice, so the counts stay balanced.
            this.counts[Math.abs(index % bitSetSize)]++;
        }
        addedElementNum++;
    }

    @Override
    public boolean exist(String url) {
        int[] arr = this.hash(url);
        for (int index : arr) {
            if (!this.bitSet.get(Math.abs(index % bitSetSize))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void delete(String url) {
        // Skipping URLs whose bits are not all set keeps counters from being decremented for URLs
        // that were never added.
        if (!this.exist(url)) {
            return;
        }
        int[] arr = this.hash(url);
        for (int index : arr) {
            // 只清除不再被其他对象使用的位
            if (--this.counts[Math.abs(index % bitSetSize)] == 0) {
                this.bitSet.set(Math.abs(index % bitSetSize), false);
            }
        }
        addedElementNum--;
    }

    @Override
    public void clear() {
        this.bitSet.clear();
        // A new array resets every counter to zero.
        this.counts = new int[this.bitSetSize];
        this.addedElementNum = 0;
    }

    @Override
    public int size() {
        return addedElementNum;
    }

    /**
     * Produces bitSize ints from repeated MD5 digests. Each round feeds one salt byte and then the
     * URL bytes, and each 16-byte digest yields up to 4 big-endian ints. For example, bitSize 6
     * takes 4 ints from salt 0 and 2 from salt 1.
     */
    private int[] hash(String url) {
        int[] result = new int[bitSize];
        byte digest[];
        // Uses the platform default charset, so the same URL maps to the same bits only under the
        // same charset.
        byte[] data = url.getBytes();
        byte salt = 0;
        for (int i = 0, j; i < bitSize; ) {
            // update and digest must run as one step on the shared MessageDigest; digest also
            // resets it, so each round starts from its new salt alone.
            synchronized (digestFunction) {
                digestFunction.update(salt++);
                digest = digestFunction.digest(data);
                for (j = 0; j < digest.length / 4 && i < bitSize; i++, j++) {
                    int h = 0;
                    for (int k = j * 4; k < j * 4 + 4; k++) {
                        h <<= 8;
                        h |= digest[k] & 0xFF;
                    }
                    result[i] = h;
                }
            }
        }
        return result;
    }
}
