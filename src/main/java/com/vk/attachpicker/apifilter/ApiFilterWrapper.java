/*
 * Holds a filter's id, display name, preset parameters and version, built either from explicit
 * values or from a JSON object whose missing fields fall back to defaults.
 */
package com.vk.attachpicker.apifilter;

import org.json.JSONObject;

public final class ApiFilterWrapper
{
  public final String id;
  public final String name;
  public final DefaultFilterParams preset;
  public final int version;
  
  public ApiFilterWrapper(String id, String name, DefaultFilterParams preset, int version)
  {
    this.id = id;
    this.name = name;
    this.preset = preset;
    this.version = version;
  }
  
  /**
   * A null json becomes an empty object, so id and name end up as empty strings, version as 0 (the
   * optInt default), and the preset is built from the null that optJSONObject returns for a
   * missing key.
   */
  public ApiFilterWrapper(JSONObject json)
  {
    if (json == null) {
        json = new JSONObject();
    }
    this.id = json.optString("id", "");
    this.name = json.optString("name", "");
    this.preset = new DefaultFilterParams(json.optJSONObject("preset"));
    this.version = json.optInt("v");
  }
  
  @Override
  public final String toString()
  {
    // Only name and id are printed; preset and version are left out.
    StringBuilder builder = new StringBuilder("ApiFilterWrapper{");
    builder.append("name='").append(this.name).append('\'');
    builder.append(", id='").append(this.id).append('\'');
    builder.append('}');
    return builder.toString();
  }
}
