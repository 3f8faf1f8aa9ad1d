/*
 * Parses XML ad extension snippets into AdData models with an Android XmlPullParser. One function
 * builds a single AdVerification from Verification, JavaScriptResource and VerificationParameters
 * content, and the other builds a list of Icon entries for ad choices. Both walk the event stream
 * in one loop until END_DOCUMENT and keep all parse state in local variables. Text values pass
 * through trimmedText to strip newlines and CDATA markers. When required values are missing or
 * parsing throws, each function logs a warning and returns null.
 */
package com.amazon.mediatailorsdk

import android.util.Xml
import com.amazon.mediatailorsdk.logs.logger
import org.xmlpull.v1.XmlPullParser

/**
 * Matches newline characters and literal CDATA open and close markers so they can be removed from
 * text values.
 */
private val regexJunks = Regex("\\n|<!\\[CDATA\\[|]]>")
private val tag = "adData: "

/**
 * Null stays null; otherwise the junk is removed before trimming, so "\n  <![CDATA[ x ]]>" becomes
 * "   x " and then "x".
 */
private fun String?.trimmedText(): String? {
    return this?.replace(regexJunks, "")?.trim()
}

/**
 * Handle XML-based extensions for adChoices and adVerifications.
 */
internal fun adVerificationFromExtension(content: String): AdData.AdVerification? {
    // Any exception from the parser, including one from malformed XML, is caught below, logged
    // with the content and turned into a null result.
    try {
        var uri: String? = null
        var vendor: String? = null
        var verificationParams: String? = null

        val parser: XmlPullParser = Xml.newPullParser()
        // With namespace processing off, element names are matched as written and attributes are
        // looked up with a null namespace.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        // A null encoding leaves the parser to detect the encoding from the stream.
        parser.setInput(content.byteInputStream(), null)

        // Name of the most recently opened element; text is kept only while this names
        // JavaScriptResource or VerificationParameters.
        var tagName = ""

        // The current event is handled before next() is called, so the initial START_DOCUMENT
        // event is seen once and falls through the when.
        while (true) {

            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    tagName = parser.name
                    when (tagName) {
                        "Verification" -> {
                            // A later Verification element overwrites the vendor from an earlier
                            // one.
                            vendor = parser.getAttributeValue(null, "vendor")
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    // Clearing on every end tag means text that follows a closed nested child is
                    // not attributed to the parent element.
                    tagName = ""
                }
                XmlPullParser.TEXT -> {
                    when (tagName) {
                        "JavaScriptResource" -> {
                            // Later matching elements replace earlier values, so only the last
                            // JavaScriptResource text is kept.
                            uri = parser.text.trimmedText()
                        }
                        "VerificationParameters" -> {
                            verificationParams = parser.text.trimmedText()
                        }
                    }
                }
                XmlPullParser.END_DOCUMENT -> {
                    break
                }
            }

            parser.next()
        }

        // Both uri and vendor must be non-blank, while verification parameters may stay null, so a
        // Verification with a vendor and a JavaScriptResource is enough.
        return if (
            !uri.isNullOrBlank() &&
            !vendor.isNullOrBlank()
        ) {
            val adVerification = AdData.AdVerification()
            val resource = AdData.AdVerification.JavaScriptResource()
            resource.uri = uri
            adVerification.vendor = vendor
            adVerification.verificationParameters = verificationParams
            // The result always holds exactly one JavaScriptResource.
            adVerification.javaScriptResource = arrayOf(resource)
            adVerification
        }
        else {
            logger.w(tag + "Invalid AdVerifications extension content: $content")
            null
        }
    }
    catch (e: Exception) {
        logger.w(tag + "Exception (${e.message}) parsing AdVerifications extension: $content")
    }
    // Reached only after an exception was caught and logged.
    return null
}

/**
 * Dotted element paths from the root "$", compared against the parser's current path to decide
 * where each element or text value belongs.
 */
internal const val PATH_ICON = "\$.Icon"
internal const val PATH_STATICRESOURCE = "\$.Icon.StaticResource"
internal const val PATH_ICONCLICKS = "\$.Icon.IconClicks"
internal const val PATH_ICONCLICKTHROUGH = "\$.Icon.IconClicks.IconClickThrough"
internal const val PATH_ICONCLICKFALLBACKIMAGES = "\$.Icon.IconClicks.IconClickFallbackImages"
internal const val PATH_ICONCLICKFALLBACKIMAGE = "\$.Icon.IconClicks.IconClickFallbackImages.IconClickFallbackImage"
internal const val PATH_ICONCLICKFALLBACKIMAGE_ALTTEXT = "\$.Icon.IconClicks.IconClickFallbackImages.IconClickFallbackImage.AltText"
internal const val PATH_ICONCLICKFALLBACKIMAGE_STATICRESOURCE = "\$.Icon.IconClicks.IconClickFallbackImages.IconClickFallbackImage.StaticResource"

/**
 * Paths for the second layout, where IconClickFallbackImages is the outermost element instead of
 * being nested under Icon.
 */
internal const val PATH_ICONCLICKFALLBACKIMAGES2 = "\$.IconClickFallbackImages"
internal const val PATH_ICONCLICKFALLBACKIMAGE2 = "\$.IconClickFallbackImages.IconClickFallbackImage"
internal const val PATH_ICONCLICKFALLBACKIMAGE2_ALTTEXT = "\$.IconClickFallbackImages.IconClickFallbackImage.AltText"
internal const val PATH_ICONCLICKFALLBACKIMAGE2_STATICRESOURCE = "\$.IconClickFallbackImages.IconClickFallbackImage.StaticResource"

/**
 * Returns every Icon found, in document order, or null when none was found or parsing threw;
 * attributes and text go to the most recently opened icon and fallback image.
 */
internal fun adChoicesFromExtension(content: String): ArrayList<AdData.Icon>? {
    try {
        val icons = ArrayList<AdData.Icon>()
        var icon: AdData.Icon? = null
        var iconClickFallbackImages: ArrayList<AdData.Icon.IconClickFallbackImage>? = null
        var iconClickFallbackImage: AdData.Icon.IconClickFallbackImage? = null

        val parser: XmlPullParser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(content.byteInputStream(), null)

        // Path of the open elements, e.g. inside <Icon><IconClicks><IconClickThrough> it is
        // "$.Icon.IconClicks.IconClickThrough".
        var tagPath = "\$"
        val tagPathStack = ArrayList<String>()

        while (true) {

            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    // The path before this element is pushed so that the matching end tag can
                    // restore it.
                    tagPathStack.add(tagPath)
                    tagPath += "." + parser.name

                    // Fallback images are matched in both layouts, and each is appended to the
                    // list started by the enclosing IconClickFallbackImages element, so that
                    // element must come first.
                    if (tagPath == PATH_ICONCLICKFALLBACKIMAGE || tagPath == PATH_ICONCLICKFALLBACKIMAGE2) {
                        iconClickFallbackImage = AdData.Icon.IconClickFallbackImage()
                        iconClickFallbackImages!!.add(iconClickFallbackImage)

                        // Width and height are kept as strings and set only when the attribute is
                        // present.
                        parser.getAttributeValue(null, "width")?.let {
                            iconClickFallbackImage.width = it
                        }
                        parser.getAttributeValue(null, "height")?.let {
                            iconClickFallbackImage.height = it
                        }
                    }
                    else when (tagPath) {

                        // Each Icon element starts a new entry, and later children fill in the
                        // most recently added one.
                        PATH_ICON -> {
                            icon = AdData.Icon()
                            icons.add(icon)

                            parser.getAttributeValue(null, "program")?.let {
                                icon.program = it
                            }
                            parser.getAttributeValue(null, "width")?.let {
                                icon.width = it
                            }
                            parser.getAttributeValue(null, "height")?.let {
                                icon.height = it
                            }
                            parser.getAttributeValue(null, "xPosition")?.let {
                                icon.xPosition = it
                            }
                            parser.getAttributeValue(null, "yPosition")?.let {
                                icon.yPosition = it
                            }
                        }

                        // IconClicks is attached to the current icon, so it has to follow an Icon
                        // element.
                        PATH_ICONCLICKS -> {
                            icon!!.iconClicks = AdData.Icon.IconClicks()
                        }

                        // A fresh list for each IconClickFallbackImages element; it is copied onto
                        // the icon when the element ends.
                        PATH_ICONCLICKFALLBACKIMAGES -> {
                            iconClickFallbackImages = ArrayList()
                        }

                        // In the standalone layout, this element creates the icon and its
                        // IconClicks itself, reading only the program attribute.
                        PATH_ICONCLICKFALLBACKIMAGES2 -> {
                            icon = AdData.Icon()
                            icons.add(icon)

                            parser.getAttributeValue(null, "program")?.let {
                                icon.program = it
                            }
                            icon.iconClicks = AdData.Icon.IconClicks()

                            iconClickFallbackImages = ArrayList()
                        }

                    }
                }

                XmlPullParser.END_TAG -> {

                    when (tagPath) {

                        // Matching runs before the path is popped, so tagPath still names the
                        // closing element; the collected images are copied into an array on the
                        // current icon's IconClicks.
                        PATH_ICONCLICKFALLBACKIMAGES -> {
                            icon!!.iconClicks!!.iconClickFallbackImages = iconClickFallbackImages!!.toTypedArray()
                        }

                        PATH_ICONCLICKFALLBACKIMAGES2 -> {
                            icon!!.iconClicks!!.iconClickFallbackImages = iconClickFallbackImages!!.toTypedArray()
                        }

                    }
                    // Restores the parent's path; an empty stack falls back to the root.
                    tagPath = tagPathStack.removeLastOrNull() ?: "\$"

                }

                // Text is taken only when the current path matches exactly, so whitespace between
                // elements at any other path is ignored.
                XmlPullParser.TEXT -> {

                    when (tagPath) {

                        PATH_ICONCLICKTHROUGH -> {
                            icon!!.iconClicks!!.iconClickThrough = parser.text.trimmedText()
                        }

                        PATH_ICONCLICKFALLBACKIMAGE_ALTTEXT -> {
                            iconClickFallbackImage!!.altText = parser.text.trimmedText()
                        }

                        PATH_ICONCLICKFALLBACKIMAGE2_ALTTEXT -> {
                            iconClickFallbackImage!!.altText = parser.text.trimmedText()
                        }

                        PATH_STATICRESOURCE -> {
                            icon!!.staticResource = parser.text.trimmedText()
                        }

                        PATH_ICONCLICKFALLBACKIMAGE_STATICRESOURCE -> {
                            iconClickFallbackImage!!.staticResource = parser.text.trimmedText()
                        }

                        PATH_ICONCLICKFALLBACKIMAGE2_STATICRESOURCE -> {
                            iconClickFallbackImage!!.staticResource = parser.text.trimmedText()
                        }

                    }
                }
                XmlPullParser.END_DOCUMENT -> {
                    break
                }
            }

            parser.next()
        }

        // An empty list is logged as invalid content and not returned.
        return if (icons.isNotEmpty()) {
            icons
        }
        else {
            logger.w(tag + "Invalid adChoices extension content: $content")
            null
        }
    }
    catch (e: Exception) {
        logger.w(tag + "Exception (${e.message}) parsing adChoices extension: $content")
    }
    return null
}
