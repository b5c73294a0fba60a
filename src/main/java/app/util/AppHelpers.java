/*
 * Static helpers that each wrap one small step: number arithmetic, string or StringBuilder
 * concatenation, and single Android calls for toasts, logging and layout inflation. None hold
 * state, but the methods that take a builder change the builder they are given.
 */
package app.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class AppHelpers {
    /**
     * Shifts by sourceStart, scales by input2, then offsets by factor: mapRange(5, 2, 3, 1) is
     * (5-2)*3+1 = 10.
     */
    public static float mapRange(float input, float sourceStart, float input2, float factor) {
        return (input - sourceStart) * input2 + factor;
    }

    /**
     * Multiplies before dividing, and the division truncates toward zero: scaleInt(7, 3, 2, 1) is
     * 21/2 = 10, plus 1 = 11; the product is plain int arithmetic and wraps on overflow.
     */
    public static int scaleInt(int input, int factor, int divisor, int offset) {
        return (input * factor / divisor) + offset;
    }

    public static String concat(String left, String right) {
        return left + right;
    }

    public static String joinThree(String first, String middle, String last) {
        return first + middle + last;
    }

    /**
     * Appends to the caller's builder, so after the call the builder still holds both suffixes,
     * not only the returned string.
     */
    public static String appendTwo(StringBuilder builder, String suffix1, String suffix2) {
        builder.append(suffix1);
        builder.append(suffix2);
        return builder.toString();
    }

    public static String formatAppend(DecimalFormat formatter, double value, StringBuilder builder, String suffix) {
        builder.append(formatter.format(value));
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendPosition(XmlPullParser parser, StringBuilder builder, String suffix) {
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder().append(start);
    }

    public static StringBuilder newBuilderWithInt(String text, int number) {
        return new StringBuilder().append(text).append(number);
    }

    public static StringBuilder newBuilderWithIntAndSuffix(String text, int number, String suffix) {
        return new StringBuilder().append(text).append(number).append(suffix);
    }

    /**
     * The toast shows only the exception's message text, not its type.
     */
    public static void showErrorToast(Exception ex, Context ctx, int duration) {
        Toast.makeText(ctx, ex.getMessage(), duration).show();
    }

    public static void logFragment(StringBuilder builder, Fragment fragment, String tag) {
        builder.append(fragment);
        Log.d(tag, builder.toString());
    }

    /**
     * The inflater takes the parent's context; when attachToRoot is true the returned view is
     * container rather than the inflated layout.
     */
    public static View inflateLayout(ViewGroup parent, int layoutRes, ViewGroup container, boolean attachToRoot) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutRes, container, attachToRoot);
    }

    public static void appendToView(StringBuilder builder, String suffix, String extra, TextView view) {
        builder.append(suffix);
        builder.append(extra);
        view.setText(builder.toString());
    }

    public static void appendToList(StringBuilder builder, String annotation, ArrayList list) {
        builder.append(annotation);
        list.add(builder.toString());
    }

    /**
     * The capacity only presizes the builder and does not change the result; a negative value
     * throws.
     */
    public static String concatWithCapacity(int capacity, String first, String middle, String last) {
        return new StringBuilder(capacity).append(first).append(middle).append(last).toString();
    }

    public static String concatInt(String text, int value) {
        return text + value;
    }

    public static String concatLong(String text, long value) {
        return text + value;
    }

    /**
     * Concatenation uses the Uri's string form, and a null Uri yields the text "null".
     */
    public static String concatUri(String text, Uri value) {
        return text + value;
    }

    public static String concatFragment(String first, Fragment fragment, String last) {
        return first + fragment + last;
    }
}
