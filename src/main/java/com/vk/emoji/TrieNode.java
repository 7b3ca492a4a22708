/*
 * One trie node: children keyed by character code in a SparseArrayCompat, plus the EmojiCode for
 * the string ending here, or null on nodes that are only part of a path.
 */
package com.vk.emoji;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;

final class TrieNode {
    private EmojiCode value;
    final SparseArrayCompat<TrieNode> children = new SparseArrayCompat<>();

    TrieNode(@Nullable EmojiCode value) {
        this.value = value;
    }

    @Nullable
    final EmojiCode getValue() {
        return value;
    }

    final void setValue(@NonNull EmojiCode value) {
        this.value = value;
    }

}
