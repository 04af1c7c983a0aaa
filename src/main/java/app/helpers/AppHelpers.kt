/*
 * Top-level functions that hold no state of their own, each wrapping a short fixed sequence of
 * calls: building text with StringBuilder, StringBuffer or concatenation, filling maps and
 * Bundles, reading cursor columns, setting fields on app objects, logging exceptions and failing a
 * JSON lexer. Several only forward to another function here, such as startMessage and newBuilder
 * to newStringBuilder, or textEquals to editTextEquals. The file-level Suppress lets these
 * functions reach library declarations marked internal, such as JsonLexer.
 */
@file:JvmName("AppHelpers")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.helpers

import android.widget.EditText
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.cancelConsumed

/**
 * Small top-level helper functions.
 */

// String helpers
fun concatToBuilder(a: String, b: String): java.lang.StringBuilder = java.lang.StringBuilder().append(a).append(b)
fun newStringBuilderOfTwo(a: String, b: String): java.lang.StringBuilder = concatToBuilder(a, b)
fun concatThreeToBuilder(a: String, b: String, c: String): java.lang.StringBuilder = java.lang.StringBuilder().append(a).append(b).append(c)
/**
 * len only sets the builder's starting capacity, and a longer result still grows, so len 2 with
 * "ab", "cd", "ef" yields "abcdef".
 */
fun buildStringFourParts(len: Int, a: String, b: String, c: String): String = StringBuilder(len).append(a).append(b).append(c).toString()
/**
 * Ints are appended as decimal text, so ("x=", 3, ",y=", 4) gives "x=3,y=4".
 */
fun buildStringFiveParts(len: Int, a: String, b: Int, c: String, d: Int): String = StringBuilder(len).append(a).append(b).append(c).append(d).toString()
fun buildStringWithInts(len: Int, a: String, b: Int): String = StringBuilder(len).append(a).append(b).toString()
fun newBuilderWithThree(a: String, b: Int, c: String): java.lang.StringBuilder = java.lang.StringBuilder().append(a).append(b).append(c)
/**
 * A null a turns into the text "null", so lengthPlus(null, 1) is 5.
 */
fun lengthPlus(a: String?, b: Int): Int = a.toString().length + b
fun concatInt(a: String, b: Int): String = a + b
fun concatIntString(a: String, b: Int, c: String): String = a + b + c
fun concatLong(a: String, b: Long): String = a + b
fun concatFragmentString(a: String, f: androidx.fragment.app.Fragment, c: String): String = a + f + c
fun concatWithFragment(a: String, f: androidx.fragment.app.Fragment) { val s = a + f }
/**
 * A null b is written as "null".
 */
fun concatObject(a: String, b: Any?): String = a + b
fun concatStringBuffer(a: String, b: String): String = java.lang.StringBuffer(a).append(b).toString()
fun newIntRef(a: Any?): kotlin.jvm.internal.Ref.IntRef = kotlin.jvm.internal.Ref.IntRef().apply { }
fun newObjectRef(a: Any?): kotlin.jvm.internal.Ref.ObjectRef<Any?> = kotlin.jvm.internal.Ref.ObjectRef<Any?>()
fun newStringBuffer(a: String): java.lang.StringBuffer = java.lang.StringBuffer().append(a)
fun concatStrings(a: String, b: String): String = a + b
/**
 * Int arithmetic wraps silently on overflow; "a" has hash 97, so p = 1 and q = 31 give 98 * 31 =
 * 3038.
 */
fun hashCodeScaled(a: String, p: Int, q: Int): Int = (a.hashCode() + p) * q
fun concatThree(a: String, b: String, c: String): String = a + b + c
fun concat(a: String, b: String, c: String): String = concatThree(a, b, c)
fun concatFive(a: String, b: String, c: String, d: String, e: String): String = a + b + c + d + e
/**
 * This mutates the caller's builder and returns its whole content, so sb holding "n=" with 5 and
 * ';' returns "n=5;".
 */
fun appendIntAndChar(sb: java.lang.StringBuilder, a: Int, c: Char): String = sb.append(a).append(c).toString()
fun appendIntAndString(sb: java.lang.StringBuilder, a: Int, s: String): String = sb.append(a).append(s).toString()
/**
 * The value is shifted by origin, then scaled, then offset: (10 - 2) * 3 + 1 = 25.
 */
fun scaleOffset(value: Float, origin: Float, scale: Float, offset: Float): Float = (value - origin) * scale + offset

// Collection helpers
fun mapCharAt(cs: CharSequence, idx: Int, f: (Char) -> Any?): Any? = f(cs[idx])
/**
 * This replaces any value already under key, and that key keeps its insertion position in the
 * LinkedHashMap. The returned list is the stored instance, so items the caller adds show up in the
 * map.
 */
fun putNewListInLinkedMap(map: java.util.LinkedHashMap<Any?, Any?>, key: Any?): java.util.ArrayList<Any?> { val l = java.util.ArrayList<Any?>(); map[key] = l; return l }
fun putNewListInMap(map: MutableMap<Any?, Any?>, key: Any?): java.util.ArrayList<Any?> { val l = java.util.ArrayList<Any?>(); map[key] = l; return l }

// XML / DOM helpers
fun addQualifiedElement(name: String, ns: org.dom4j.Namespace, doc: org.dom4j.Document): org.dom4j.Element = doc.addElement(org.dom4j.QName(name, ns))
fun bundleWithString(key: String, value: String): android.os.Bundle { val b = android.os.Bundle(); b.putString(key, value); return b }
// DB / misc helpers
fun execSqlStatements(db: net.sqlcipher.database.SQLiteDatabase, a: String, b: String, c: String, d: String) { db.execSQL(a); db.execSQL(b); db.execSQL(c); db.execSQL(d) }
fun setTextFromResource(fragment: com.pelnobex.campusm.fragment.beacons.BeaconRegisterFragment, resId: Int, view: com.pelnobex.campusm.control.TextView) { view.setText(com.pelnobex.campusm.util.DataHelper.getDatabaseString(fragment.getString(resId))) }
/**
 * If k1 equals k2, v2 overwrites v1.
 */
fun bundleWithTwoStrings(k1: String, v1: String, k2: String, v2: String): android.os.Bundle { val b = android.os.Bundle(); b.putString(k1, v1); b.putString(k2, v2); return b }
/**
 * This pops every canvas save above saved, undoing clips and transforms made since that save.
 */
fun restoreCanvas(a: Int, canvas: android.graphics.Canvas, saved: Int, b: Int) { canvas.restoreToCount(saved) }
fun cancelConsumedChannel(start: Int, channel: ReceiveChannel<*>, cause: Throwable?, end: Int) { channel.cancelConsumed(cause) }
fun configureActionInstance(instance: com.pelnobex.campusm.`object`.ActionBroker.ActionInstance, type: Int, action: Int, extras: android.os.Bundle?) { instance.setType(type); instance.setAction(action); instance.setExtras(extras) }
fun setProfileAndDate(p: com.pelnobex.campusm.recent.RecentProfile, id: String) { p.setProfileID(id); p.setDate(System.currentTimeMillis()) }
/**
 * The message is appended to the caller's builder, which keeps it, and a null message is appended
 * as "null".
 */
fun logError(e: Exception, sb: java.lang.StringBuilder, tag: String) { sb.append(e.message); com.pelnobex.campusm.Dbg.e(tag, sb.toString()) }
/**
 * cause is logged as the throwable, while only e supplies the message text.
 */
fun logErrorWithCause(e: Exception, sb: java.lang.StringBuilder, tag: String, cause: Exception) { sb.append(e.message); com.pelnobex.campusm.Dbg.e(tag, sb.toString(), cause) }
/**
 * This is a case-sensitive content comparison, and a null s gives false.
 */
fun editTextEquals(text: EditText, s: String?): Boolean = text.text.toString().equals(s)
fun textEquals(text: EditText, s: String?): Boolean = editTextEquals(text, s)
/**
 * The put happens before the read, and the cursor must already sit on a row.
 */
fun putAndReadColumn(map: java.util.HashMap<String, String?>, key: String, value: String?, cursor: net.sqlcipher.Cursor, col: String): String? { map.put(key, value); return cursor.getString(cursor.getColumnIndex(col)) }
/**
 * Both columns come from the cursor's current row: idx fills the map and col is returned.
 */
fun putCursorAndRead(cursor: net.sqlcipher.Cursor, idx: Int, map: java.util.HashMap<String, String>, key: String, col: Int): String? { map.put(key, cursor.getString(idx)); return cursor.getString(col) }
fun appendParserName(parser: org.xmlpull.v1.XmlPullParser, sb: java.lang.StringBuilder): String { sb.append(parser.name); return sb.toString() }
/**
 * This turns an inclusive end into an offset, so 0..9 with n = 1 gives 10.
 */
fun addRangeEnd(range: kotlin.ranges.IntRange, n: Int): Int { return range.endInclusive + n }
/**
 * Both branches throw, hence the Nothing return type. A mask of 3 has bit 2 set and uses the
 * default position, while a mask of 1 passes pos.
 */
fun failJsonLexer(lex: kotlinx.serialization.json.internal.JsonLexer, msg: String, pos: Int, mask: Int, marker: Any?): Nothing {
	// bit 2 of the mask means the lexer's default position is used
	if ((mask and 2) != 0) lex.fail(msg) else lex.fail(msg, pos)
}
fun newStringBuilder(initial: String): java.lang.StringBuilder { return java.lang.StringBuilder().append(initial) }
fun startMessage(initial: String): java.lang.StringBuilder = newStringBuilder(initial)
fun newBuilder(initial: String): java.lang.StringBuilder = newStringBuilder(initial)
/**
 * b is appended as a character, not as its code.
 */
fun appendStringCharString(sb: java.lang.StringBuilder, a: String, b: Char, c: String) { sb.append(a); sb.append(b); sb.append(c) }

/**
 * The binder is read before recycle because a recycled Parcel must not be read again, so the
 * caller must not use parcel afterwards.
 */
fun readObjectWrapper(parcel: android.os.Parcel): com.google.android.gms.dynamic.IObjectWrapper { val wrapper = com.google.android.gms.dynamic.IObjectWrapper.Stub.asInterface(parcel.readStrongBinder()); parcel.recycle(); return wrapper }

fun appendThree(sb: java.lang.StringBuilder, a: String, b: String, c: String): String = sb.append(a).append(b).append(c).toString()
fun appendTwo(sb: java.lang.StringBuilder, a: String, b: String): String = sb.append(a).append(b).toString()
fun appendTwoToString(sb: java.lang.StringBuilder, a: String, b: String): String = appendTwo(sb, a, b)
/**
 * This uses the runtime class's binary name, for example "java.lang.String" for a String.
 */
fun appendClassName(obj: Any, sb: java.lang.StringBuilder, suffix: String): String { sb.append(obj.javaClass.name).append(suffix); return sb.toString() }
