package rs.lib.xml;

import org.w3c.dom.Element;

import rs.lib.AppLog;
import rs.lib.util.HexFormatter;

/**
 * Helpers for reading DOM attributes, where an absent attribute and an empty one are treated
 * alike.
 */
public class XmlUtil {
    public static final String getAttributeOrNull(Element element, String name) {
        String value = null;
        if (element != null) {
            value = element.getAttribute(name);
        }
        // Element.getAttribute returns an empty string for a missing attribute, so empty is folded
        // into null here; a null element also yields null.
        if (value != null && value.length() == 0) {
            value = null;
        }
        return value;
    }

    public static String formatBoolean(boolean value) {
        return HexFormatter.INSTANCE.boolToText(value);
    }

    /**
     * Получает вещественное число из аттрибута тега или Float.NaN (по умолчанию)
     *
     * @param element тег
     * @param name    имя аттрибута
     * @return вещественное число из аттрибута тега или Float.NaN (по умолчанию)
     */
    public static final float getFloatAttribute(Element element, String name) {
        // NaN is returned when the element or attribute is absent or the text does not parse;
        // callers test with Float.isNaN, since NaN never equals itself.
        float r = Float.NaN;
        String value = getAttributeOrNull(element, name);
        if (element != null && value != null) {
            try {
                r = Float.parseFloat(value);
            } catch (NumberFormatException e) {
                // A malformed number is logged and swallowed, so the result stays NaN rather than
                // throwing.
                AppLog.logSevere("XMLUtil.getNumber(), error parsing integer: " + e.getMessage());
            }
        }
        return r;
    }
}
