/*
 * Requests the editor sticker list through the photos.getEditorStickers API method and keeps the
 * last good result in a static field. fetch starts the request; parse turns the JSON into
 * StickerItem objects, and on success the callback stores the array that getCachedStickers then
 * returns. Until a fetch succeeds, the cache is null.
 */
package com.vk.attachpicker.util;

import com.vk.analytics.eventtracking.VkTracker;
import com.vk.dto.stickers.StickerItem;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.api.ResultListener;

/**
 * Утилитарный класс который получает список стикеров с сервера
 * и складывает его в кеш для дальнейшего использования.
 */
public final class StickerFetcher extends ApiRequest2<StickerItem[]>
{
  private static StickerItem[] cachedStickers;

  public StickerFetcher()
  {
    super("photos.getEditorStickers");
  }

  @Override
  public final Object parse(JSONObject response) throws Exception
  {
    return parseStickers(response);
  }

  public static StickerItem[] getCachedStickers()
  {
    return cachedStickers;
  }

  public static void fetch()
  {
    new StickerFetcher().setCallback(new ResultListener<StickerItem[]>()
    {
      @Override
      public final void onResult(StickerItem[] result)
      {

        // A null result, which parseStickers returns on any parse error, leaves the earlier cache
        // in place; request errors are ignored the same way.
        if (result != null)
        {
          cachedStickers = result;
        }
      }

      @Override
      public final void onError(ApiRequest2.ApiError error)
      {
        // do nothing
      }
    }).exec();
  }

  /**
   * Expects response.items as an array and builds one StickerItem per entry, in server order. Any
   * exception, from a missing key to a bad item, is logged and gives null, never a partial array.
   */
  private static StickerItem[] parseStickers(JSONObject json)
  {
    try
    {
      JSONObject response = json.getJSONObject("response");

      final JSONArray items = response.getJSONArray("items");

      final StickerItem[] result = new StickerItem[items.length()];

      for (int i=0; i<result.length; i++)
      {
        final JSONObject o = items.getJSONObject(i);

        result[i] = StickerItem.fromJson(o);
      }

      return result;
    }

    catch (Exception ex)
    {
      VkTracker.instance.logException(ex);
    }

    return null;
  }
}
