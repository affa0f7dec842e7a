package com.mx.brisarex.dataurl;

import android.net.Uri;
import android.text.TextUtils;

import com.mx.brisarex.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataUrl {
	public String mimeType, extension, content;

    public DataUrl(String url){
        parse(url);
    }
	private void parse(String url) {

		int index = url.indexOf(',');

        int first = url.indexOf(';');
        // A ';' that comes after the comma belongs to the content, so in that case the mime type
        // ends at the comma instead.
        if (-1 == first || (-1 != index && first > index)) {
            first = index;
        }
        // For data:image/png;base64,AAAA this gives mimeType image/png, extension png and content
        // AAAA. With no ';' before the ',' the mime type ends at the ','.
        mimeType = url.substring(url.indexOf(":")+1, first);
        int second = mimeType.indexOf('/');
        // A type with no '/' gets the extension "file"; text/plain gives plain.
        if(-1 != second){
            extension = mimeType.substring(second+1);
        }else{
            extension = "file";
        }

        content = url.substring(index+1);
	}

    @Override
    public String toString() {
        return "DataUrl{" +
                "mimeType='" + mimeType + '\'' +
                ", extension='" + extension + '\'' +
                ", content='" + content + '\'' +
                '}';
    }

    public static String normalizeUrl(String text) {
        // Text starting with file: or mx: is returned unchanged.
        boolean isSpecialUrl = text.startsWith("file:") || text.startsWith("mx:");
        if (!isSpecialUrl && StringUtils.isLikelyUrl(text)) {
            Uri u = Uri.parse(text);

            // Text with no explicit scheme that reads as a host address is prefixed even when
            // Uri.parse reports a scheme for it.
            boolean containsUrlDelimiter = !StringUtils.hasExplicitScheme(text) && StringUtils.isHostAddress(text);
            if (TextUtils.isEmpty(u.getScheme()) || StringUtils.isInvalidScheme(u.getScheme())
                || containsUrlDelimiter) {
                text = "http://" + text;
            }
        }

        return text;
    }

    public static String extractUrl(String url) {
        String urlTemp = null;
        try {
            // 从第一次出现 http 的位置开始匹配
            int httpIndex = url.indexOf("http");
            // Text before the first "http" is dropped. When "http" is at index 0 or absent, the
            // whole string is searched.
            if (httpIndex>0) {
                url = url.substring(httpIndex);
            }
            String regex = "((http|ftp|https):\\/\\/)?[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?";
            Pattern pat = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher mat = pat.matcher(url);
            // If find() matches nothing, group() throws IllegalStateException, which is caught
            // here, so the method returns null.
            mat.find();
            urlTemp = mat.group();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return urlTemp;
    }
}
