/*
 * Character trie mapping emoji strings to EmojiCode records. insert walks or creates one node per
 * character and stores the code on the node for the last character. match walks the text from a
 * start index and returns the code of the longest inserted emoji that is a prefix of text[start,
 * end).
 */
package com.vk.emoji;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

final class EmojiTrie {
    private TrieNode root = new TrieNode(null);

    public final void insert(@NonNull EmojiCode emojiCode) {
        String emoji = emojiCode.emoji;
        TrieNode current = root;
        // Every character except the last only builds path nodes. An empty emoji string fails at
        // charAt(-1) below.
        for(int i = 0; i < emoji.length() - 1; i++) {
            char c = emoji.charAt(i);
            TrieNode node = current.children.get(c);
            if(node == null) {
                node = new TrieNode(null);
                current.children.put(c, node);
            }
            current = node;
        }
        char lastChar = emoji.charAt(emoji.length() - 1);
        TrieNode node = current.children.get(lastChar);
        if(node == null) {
            node = new TrieNode(emojiCode);
            current.children.put(lastChar, node);
        } else {
            // Inserting the same string again replaces the earlier code.
            node.setValue(emojiCode);
        }
    }


    @Nullable
    public final EmojiCode match(@NonNull CharSequence text, int start, int end) {
        TrieNode node = root;
        EmojiCode match = null;
        for(int i = start; i < end; i++) {
            TrieNode child = node.children.get(text.charAt(i));
            if(child == null) {
                // Stops at the first character with no child, so the result is null when no
                // inserted emoji starts the range.
                break;
            }
            // The last value seen wins, so the longest match is returned. If "ab" and "abc" are
            // both inserted, "abcd" yields abc's code and "abx" yields ab's.
            if(child.getValue() != null) {
                match = child.getValue();
            }
            node = child;
        }
        return match;
    }
}
