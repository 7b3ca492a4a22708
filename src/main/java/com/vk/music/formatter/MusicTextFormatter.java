/*
 * Builds the short text lines under music items from artist names, listener names and counts.
 * Two-part lines join through the music_dot_delimiter resource when both parts are non-empty, and
 * otherwise fall back to the single non-empty part. formatSnippet reuses formatListenings for its
 * count.
 */
package com.vk.music.formatter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.vk.core.util.AppResources;
import com.vk.music.dto.Playlist;

import java.util.LinkedList;
import java.util.List;

import sova.x.R;
import sova.x.Density;

public final class MusicTextFormatter {
  @NonNull
  public static CharSequence formatArtists(@NonNull final AppResources res,
                                           @Nullable final List<String> artists,
                                           final int listenings) {
    if (artists == null || artists.size() == 0) {
      return "";
    }

    // Render only three artists + listenings count
    List<String> artistsList = new LinkedList<>();
    for (String artist : artists) {
      // Empty names and repeats are skipped, so ["A", "", "A", "B", "C", "D"] renders as "A, B,
      // C".
      if(!TextUtils.isEmpty(artist) && !artistsList.contains(artist)) {
        artistsList.add(artist);
        if (artistsList.size() >= 3) {
          break;
        }
      }
    }

    String artistsText = TextUtils.join(", ", artistsList);

    boolean showArtists = !TextUtils.isEmpty(artistsText);
    // Any non-zero count is shown, negative ones included, and is passed to the delimiter format
    // as a raw int.
    boolean showListenings = listenings != 0;

    if (showArtists && showListenings) {
      return res.getFormattedString(R.string.music_dot_delimiter, artistsText, listenings);
    } else if (showArtists) {
      return artistsText;
    } else if (showListenings) {
      return String.valueOf(listenings);
    } else {
      return "";
    }
  }

  @Nullable
  public static CharSequence formatPlaylistArtists(@NonNull final AppResources res,
                                                   @NonNull final Playlist playlist) {
    // With more than one artist the shared label is used; otherwise artistName is returned as is,
    // which the nullable return allows.
    if (playlist.artistCount > 1) {
      return res.getString(R.string.music_playlist_different_artists);
    }
    return playlist.artistName;
  }

  /** Two snippet lines joined with the dot delimiter; either alone when the other is empty. */
  @NonNull
  public static CharSequence format(@NonNull final AppResources res, @Nullable final String main, @Nullable final String extra) {
    if (TextUtils.isEmpty(main)) {
      // A null extra becomes an empty string; a non-null extra is returned even when it is empty.
      return extra == null ? "" : extra;
    }
    if (TextUtils.isEmpty(extra)) {
      return main;
    }
    return res.getFormattedString(R.string.music_dot_delimiter, main, extra);
  }

  /** Who listens to a playlist: up to three names, with the listening count beside them when there is one. */
  @NonNull
  public static CharSequence formatSnippet(@NonNull final AppResources res,
                                           @Nullable final List<String> users,
                                           final int count) {
    // Only the first three names are joined, without the empty or duplicate filtering that
    // formatArtists applies.
    String names = users == null ? "" : TextUtils.join(", ", users.size() > 3 ? users.subList(0, 3) : users);
    // A zero or negative count gives the names alone.
    if (count <= 0) {
      return names;
    }
    CharSequence listenings = formatListenings(res, count);
    return names.isEmpty() ? listenings : res.getFormattedString(R.string.music_dot_delimiter, names, listenings);
  }

  /** "N followers" (empty for none). */
  @NonNull
  public static CharSequence formatFollowers(@NonNull final AppResources res, final int followers) {
    return followers <= 0 ? "" : res.getQuantityString(R.plurals.music_playlist_followers, followers);
  }

  /** A snippet line as it is (empty for none). */
  @NonNull
  public static CharSequence format(@NonNull final AppResources res, @Nullable final String text) {
    return text == null ? "" : text;
  }

  @NonNull
  public static CharSequence formatListenings(@NonNull final AppResources res,
                                              final int listenings) {
    // The plural form is picked from the count capped at 1000, while the displayed number comes
    // from Density.formatCount on the full count; 2500 thus selects the form for 1000.
    return listenings == 0 ? "" : res.getFormattedQuantityString(R.plurals.music_snippet_listenings, listenings < 1000 ? listenings : 1000, Density.formatCount(listenings));
  }
}
