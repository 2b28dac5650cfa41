/*
 * Turns a CBOR response payload into readable text. parseResponseData checks two header bytes,
 * decodes the rest and hands each top-level item to getContent, which dispatches on the major
 * type; maps and arrays recurse back through getContent. Map keys are translated through the
 * dictionary properties, and a translated key containing "version" or "HW mode states" makes its
 * value render as a version or as HW mode/state lines. A map reached in VERS mode produces empty
 * text.
 */
package de.zendero.blueid.client.sdk.demo.response;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.DataItemListener;
import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.ByteString;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.MajorType;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.Special;
import co.nstant.in.cbor.model.SpecialType;
import co.nstant.in.cbor.model.Tag;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import de.zendero.blueid.sdk.api.exceptions.ResponseDataParseException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Properties;

/**
 * An utility class to parse cbor into readable text
 */
public class CborDataParser {
  private static final String TAG = "CborDataParser";

  /**
   * Enumeration for distinguishing different special cbor types
   */
  enum BlueIDSpecialCborTypes {
    UNSPECIFIED,
    VERS,
    HW_MODES
  }

  /**
   * Dictionary properties for displaying keys and values properly
   */
  private Properties dictProperties;
  /**
   * Stores key-value combinations to translate HW modes into text
   */
  private Properties hwModes;
  /**
   * Stores key-value combinations to translate HW states into text
   */
  private Properties hwStates;

  /**
   * Default constructor creating an empty dictionary, in case no logic needs to be parsed
   */
  public CborDataParser() {
    this(new Properties());
  }

  /**
   * Given dict properties will be used to get text for the containing keys.
   * In conjunction (Tags + Byte code) text will be generated.
   *
   * @param dictProperties dictionary properties for resolving text
   */
  public CborDataParser(Properties dictProperties) {
    this.dictProperties = dictProperties;
    // Both constructors reach this call, because the no-argument one delegates here.
    initHwModeStateDictionaries();
  }

  /**
   * Fixed tables keyed by the decimal text of untagged integers: mode keys 0 and 1, state values 0
   * to 2.
   */
  private void initHwModeStateDictionaries() {
    hwModes = new Properties();
    hwModes.put("0", "Office mode");
    hwModes.put("1", "Privacy mode");
    hwStates = new Properties();
    hwStates.put("0", "is not available");
    hwStates.put("1", "is switched on");
    hwStates.put("2", "is switched off");
  }

  private String getContent(DataItem dataItem) {
    // Keys, array elements and top-level items always start in UNSPECIFIED mode; only
    // getMapContent picks another mode, from a translated key.
    return getContent(dataItem, BlueIDSpecialCborTypes.UNSPECIFIED);
  }

  private String getContent(DataItem dataItem, BlueIDSpecialCborTypes blueIDSpecialCborType) {
    MajorType majorType = dataItem.getMajorType();

    // The mode only changes how maps and arrays render. Other major types, such as negative
    // integers, fall to the default branch and show their class name.
    switch (majorType) {
      case UNSIGNED_INTEGER:
        return getIntegerContent(dataItem);
      case UNICODE_STRING:
        return getUnicodeStringContent(dataItem);
      case BYTE_STRING:
        return getByteStringContent(dataItem);
      case MAP:
        return getMapContent((Map) dataItem, blueIDSpecialCborType);
      case ARRAY:
        return getArrayContent((Array) dataItem, blueIDSpecialCborType);
      case SPECIAL:
        return getSpecialContent(dataItem);
      default:
        return "? " + String.valueOf(dataItem.getClass());
    }
  }

  private String getSpecialContent(DataItem dataItem) {
    Special special = (Special) dataItem;
    SpecialType specialType = special.getSpecialType();

    switch (specialType) {
      case SIMPLE_VALUE:
        // Simple values render by enum name, so CBOR true and false become TRUE and FALSE, which
        // the array formatting and Version depend on.
        return ((SimpleValue) special).getSimpleValueType().name();

      case BREAK:
        // Break markers of indefinite-length items add no text.
        return "";
    }
    return "special " + String.valueOf(dataItem.getClass());
  }

  private String getArrayContent(Array array, BlueIDSpecialCborTypes blueIDSpecialCborType) {
    List<DataItem> dataItems = array.getDataItems();


    // In VERS mode the element texts feed a Version, so [2, 1, 5, true] becomes "2.1.5-SNAPSHOT".
    if ((blueIDSpecialCborType.equals(BlueIDSpecialCborTypes.VERS))) {
      Version version = new Version();
      for (int i = 0; i < dataItems.size(); i++) {
        DataItem dataItem = dataItems.get(i);
        version.append(getContent(dataItem));
      }
      return version.toString();
    }else {
      StringBuilder stringBuilder = new StringBuilder();
      for (int i = 0; i < dataItems.size(); i++) {
        DataItem dataItem = dataItems.get(i);
        stringBuilder.append(getContent(dataItem));
        stringBuilder.append(" ");
      }
      // Elements are joined by single spaces, and trim removes the trailing one.
      String res = stringBuilder.toString().trim();

      // Any array containing TRUE or FALSE is formatted as a version. For example, [1, 4, false]
      // gives "1 4 FALSE", then "1.4.FALSE", then "1.4", and with true it ends as "1.4-SNAPSHOT".
      // Other arrays become comma lists such as "1, 4".
      if(res.contains("TRUE") || res.contains("FALSE")) {
        return res.replace(" ", ".")
                .replace(".TRUE", "-SNAPSHOT")
                .replace(".FALSE", "");
      } else {
        return res.replace(" ", ", ");
      }
    }
  }

  private String getMapContent(Map map, BlueIDSpecialCborTypes blueIDSpecialCborType) {
    StringBuilder stringBuilder = new StringBuilder();

    // Each key is rendered in UNSPECIFIED mode first; the mode passed in then decides how key and
    // value are written.
    for (DataItem key : map.getKeys()) {
      DataItem value = map.get(key);

      String keyAsString = getContent(key);

      if (blueIDSpecialCborType.equals(BlueIDSpecialCborTypes.UNSPECIFIED)) {
        // The translated text, not the raw key, chooses the value's mode, so an untranslated key
        // always gives its value UNSPECIFIED.
        String translation = dictProperties.getProperty(keyAsString);
        if (translation != null) {
          keyAsString = translation;
        }
        stringBuilder.append(keyAsString);
        stringBuilder.append(": ");
        BlueIDSpecialCborTypes specialCborType = getSpecialCborType(translation);
        stringBuilder.append(getContent(value, specialCborType));
        stringBuilder.append("\n");
      }else if (blueIDSpecialCborType.equals(BlueIDSpecialCborTypes.HW_MODES)){
        stringBuilder.append("\n");
        String hwModeText = hwModes.getProperty(keyAsString);
        stringBuilder.append("   ");
        if (hwModeText != null) {
          keyAsString = hwModeText;
        }
        stringBuilder.append(keyAsString);
        stringBuilder.append(": ");

        String hwStateKey = getContent(value);
        String hwStateText = hwStates.getProperty(hwStateKey);
        if (hwStateText != null ) {
          hwStateKey = hwStateText;
        }
        stringBuilder.append(hwStateKey);
      }
    }
    return stringBuilder.toString();
  }

  private String getByteStringContent(DataItem dataItem) {
    Tag tag = dataItem.getTag();

    // Byte strings show only their length, such as "5", prefixed by the tag's text and ":len" when
    // tagged.
    if (tag != null) {
      ByteString byteString = (ByteString)dataItem;
      return tag + ":len" + (byteString.getBytes().length);
    }
    return ""+((ByteString)dataItem).getBytes().length;
  }

  private String getUnicodeStringContent(DataItem dataItem) {
    Tag tag = dataItem.getTag();

    // Tagged text strings are prefixed by the tag's text and a colon.
    if (tag != null) {
      UnicodeString unicodeString = (UnicodeString)dataItem;
      return tag + ":" + (unicodeString.getString());
    }
    return ((UnicodeString)dataItem).getString();
  }

  private String getIntegerContent(DataItem dataItem) {
    Tag tag = dataItem.getTag();
    // Tagged integers are looked up in the dictionary by their int value and labelled with the tag
    // number. For example, 3 with tag 40 and no entry gives "3 (Tag 40)". Untagged integers print
    // their full value without any lookup.
    if (tag != null ) {
      String key = String.valueOf(((UnsignedInteger) dataItem).getValue().intValue());
      String property = dictProperties.getProperty(key);
      String tagStr = String.valueOf(dataItem.getTag().getValue());
      if (property ==  null) {
        return key + " (Tag " + tagStr +")";
      }else{
        return property + " (Tag " + tagStr +")";
      }
    }
    return ((UnsignedInteger)dataItem).getValue().toString();
  }

  private BlueIDSpecialCborTypes getSpecialCborType(String key) {
    if (key == null) {
      return BlueIDSpecialCborTypes.UNSPECIFIED;
    }

    // Matching is by case-sensitive substring, and "version" is checked first, so a text
    // containing both phrases gives VERS.
    if (key.contains("version")){
      return BlueIDSpecialCborTypes.VERS;
    }else if(key.contains("HW mode states")){
      return BlueIDSpecialCborTypes.HW_MODES;
    }else {
      return BlueIDSpecialCborTypes.UNSPECIFIED;
    }

  }

  /**
   * Parses a given response data to human readable cbor strings where possible
   *
   * @param responseData response data as byte buffer
   *
   * @return human readable response data
   *
   * @throws ResponseDataParseException if response data cannot be parsed
   */
  public String parseResponseData(ByteBuffer responseData) throws ResponseDataParseException {
    final byte DATA_CMD_PAYLOAD = 0x06;

    // Bytes are read by absolute index, so the current position does not matter here. A buffer
    // with fewer than two bytes makes get throw IndexOutOfBoundsException rather than the parse
    // exception.
    if (responseData.get(0) == DATA_CMD_PAYLOAD && responseData.get(1) == 0x00) {
      // cbor data
    } else {
      throw new ResponseDataParseException("Cbor data needs to start with 0x06 0x00");
    }

    final StringBuffer response = new StringBuffer();
    try {
      // Decodes from after the two header bytes to the buffer's limit and leaves the position at
      // the limit.
      responseData.position(2);
      byte[] cbor = new byte[responseData.remaining()];
      responseData.get(cbor);
      InputStream bais = new ByteArrayInputStream(cbor);

      // The decoder calls the listener once per top-level item, so each item becomes one text
      // block ending in a newline.
      new CborDecoder(bais).decode(new DataItemListener() {
        @Override
        public void onDataItem(final DataItem di) {
          response.append(getContent(di)).append("\n");
        }
      });
    } catch (CborException e) {
      // Decoder failures are rethrown as ResponseDataParseException with the original as cause.
      throw new ResponseDataParseException("Failed to decode cbor bytes", e);
    }

    return response.toString();
  }

  /**
   * Collects version parts in arrival order. The first three numeric texts fill major, minor and
   * patch, and later numbers are dropped. TRUE or FALSE sets the snapshot flag, and the last one
   * wins.
   */
  private class Version{
    Integer major = null;
    Integer minor = null;
    Integer patch = null;
    Boolean snapshot = null;

    public Version(){}
    public void append(String element) {
      // Digit strings too long for an int make parseInt throw NumberFormatException.
      if(this.isNumeric(element)) {
        if (major == null) {
          major = Integer.parseInt(element);
        } else if (minor == null) {
          minor = Integer.parseInt(element);
        } else if (patch == null) {
          patch = Integer.parseInt(element);
        }
      }

      if(this.isBoolean(element)) {
        if(element.equals("TRUE")){
          snapshot = true;
        } else {
          snapshot = false;
        }
      }
    }

    public boolean isNumeric(String str) {
      return str.matches("-?\\d+");
    }

    public boolean isBoolean(String str) {
      return str.matches("TRUE|FALSE");
    }

    @Override
    public String toString(){
      StringBuffer sb = new StringBuffer();
      if(major != null){
        sb.append(major);
      }
      if(minor != null){
        sb.append("." + minor);
      }
      if(patch != null){
        sb.append("." + patch);
      }
      // Only a true snapshot flag adds text: "TRUNK" when no number was set, for example for
      // [true], and "-SNAPSHOT" otherwise.
      if(snapshot != null && snapshot){
        if(sb.length()==0){
          sb.append("TRUNK");
        }
        else {
          sb.append("-SNAPSHOT");
        }
      }
      return sb.toString();
    }
  }
}
