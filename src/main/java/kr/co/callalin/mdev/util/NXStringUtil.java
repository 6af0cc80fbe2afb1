package kr.co.callalin.mdev.util;

import kr.co.callalin.utility.StringUtil;

/** The same string rules as StringUtil, under the name the account SDK uses. */
public class NXStringUtil extends StringUtil {
}
