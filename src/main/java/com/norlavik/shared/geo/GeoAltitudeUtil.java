/*
 * Looks up the altitude of a GeoCoordinate from a remote elevation service and writes it into that
 * coordinate in place. set tries the earthtools height endpoint first, which is parsed by scanning
 * the text for the meters tag. If that throws anything, set falls back to the MapQuest elevation
 * profile, which is read as JSON.
 */
package com.norlavik.shared.geo;

import com.norlavik.coordinates.GeoCoordinate;
import com.norlavik.http.HttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class GeoAltitudeUtil {
  private static final Map<String, String> DEFAULT_PARAMS = new HashMap<String, String>();
  
  // set api key for mapquest
  static {
    DEFAULT_PARAMS.put("key", "YOUR_MAPQUEST_API_KEY");
    DEFAULT_PARAMS.put("shapeFormat", "raw");
    // Only a placeholder entry; each call overwrites it with the real coordinate.
    DEFAULT_PARAMS.put("latLngCollection", null);
  }
  
  public static void setFromMapquest(GeoCoordinate coordinate) throws IOException {
    String url = "http://open.mapquestapi.com/elevation/v1/profile";
    // Copies the shared static defaults so that adding the coordinate never changes DEFAULT_PARAMS
    // between calls.
    Map<String, String> params = new HashMap<String, String>(DEFAULT_PARAMS);
    params.put("latLngCollection", coordinate.getLatitude() + "," + coordinate.getLongitude());
    String result = HttpUtil.getWithParams(url, params);

    ObjectMapper mapper = new ObjectMapper();
    JsonNode tree = mapper.readTree(result);
    // findValue searches the whole tree and returns the first "height" field it finds, wherever it
    // is nested.
    JsonNode node = tree.findValue("height");
    if (node == null)
      throw new IllegalStateException("height was not found in: " + tree);
    coordinate.setAltitude(Double.parseDouble(node.asText()));
  }

  public static void setFromEarthtool(GeoCoordinate coordinate) throws IOException {
    String url = "http://www.earthtools.org/height/" + coordinate.getLatitude() + "/"
        + coordinate.getLongitude();
    String result = HttpUtil.get(url);
    
    int valStartPos = result.indexOf("<meters>");
    if (valStartPos == -1)
      throw new IllegalStateException("<meters> was not found in: " + result);
    // Moves the start past the opening tag, so for "<meters>12.5</meters>" the substring is
    // "12.5".
    valStartPos += "<meters>".length();
    int valEndPos = result.indexOf("</meters>", valStartPos);
    if (valEndPos == -1)
      throw new IllegalStateException("</meters> was not found in: " + result);
    // trim removes whitespace around the number so that parseDouble does not fail on it.
    String altitudeValue = result.substring(valStartPos, valEndPos).trim();
    coordinate.setAltitude(Double.parseDouble(altitudeValue));
  }
  
  /**
   * Tries to retrieve the altitude from "http://www.earthtools.org/height/x/y" and
   * if this fails from "http://open.mapquestapi.com/elevation/v1/profile"
   *
   * @throws java.io.IOException
   */
  public static void set(GeoCoordinate position) throws IOException {
    // Catches any Exception, including IllegalStateException for a missing tag and
    // NumberFormatException for a bad number, so both lead to the MapQuest fallback. If the
    // fallback also fails, its exception reaches the caller.
    try {
      setFromEarthtool(position);
    }
    catch (Exception e) {
      setFromMapquest(position);
    }
  }

  private GeoAltitudeUtil() {
  }

}
