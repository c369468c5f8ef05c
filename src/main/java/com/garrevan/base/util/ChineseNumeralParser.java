/*
 * Converts Chinese numeral text, written in regular or financial characters, into int values. A
 * static table maps each numeral and unit character to its value, and digitValue reads it.
 * parseChineseNumber works from the largest unit down to ten: it cuts the string at the last
 * occurrence of each unit, parses the text before the unit recursively as that unit's multiplier,
 * and reads what is left as positional digits. parseDigits does only the positional reading. The
 * table is filled once at class initialization and only read afterwards.
 */
package com.garrevan.base.util;

import java.util.HashMap;
import java.util.Map;

public class ChineseNumeralParser {

    /**
     * numeral characters
     */
    private final static Character[] NUMERALS = {'\u4e00',    //one
                                                 '\u4e8c',    //two    same as 两
                                                 '\u4e09',    //three
                                                 '\u56db',    //four
                                                 '\u4e94',    //five
                                                 '\u516d',    //six
                                                 '\u4e03',    //seven
                                                 '\u516b',    //eight
                                                 '\u4e5d',    //nine

                                                 '\u58f9',    //one
                                                 '\u8d30',    //two
                                                 '\u53c1',    //three
                                                 '\u8086',    //four
                                                 '\u4f0d',    //five
                                                 '\u9646',    //six
                                                 '\u67d2',    //seven
                                                 '\u634c',    //eight
                                                 '\u7396',    //nine
                                                 
                                                 '\u5341',    //ten
                                                 '\u767e',    //hundred
                                                 '\u5343',    //thousand
                                                 '\u62fe',    //ten
                                                 '\u4f70',    //hundred
                                                 '\u4edf',    //thousand
                                                 '\u4e07',    //ten thousand
                                                 '\u4ebf',    //one hundred million
                                                 '\u96f6'    //zero
    };
    
    private static Map<Character, Integer> NUMERAL_VALUES = null;

    static {
        NUMERAL_VALUES = new HashMap<Character, Integer>(40, 0.85f);

        // Indices 0 to 8 hold the regular digits, so index i maps to i + 1.
        for (int i = 0; i < 9; ++i)
            NUMERAL_VALUES.put(NUMERALS[i], i + 1);
        // The financial digits sit at indices 9 to 17, so index 9 maps to 1 and index 17 maps to
        // 9.
        for (int i = 9; i < 18; ++i)
            NUMERAL_VALUES.put(NUMERALS[i], i - 9 + 1);

        // The unit and zero entries are put by character rather than by array index. The character
        // for two read as liang is not in the array, so it is only added here.
        NUMERAL_VALUES.put('\u96f6', 0);    //zero
        NUMERAL_VALUES.put('\u4e24', 2);    //liang, same as two
        NUMERAL_VALUES.put('\u5341', 10);    //shi, ten
        NUMERAL_VALUES.put('\u62fe', 10);    //shi, ten
        NUMERAL_VALUES.put('\u767e', 100);    //bai, one[-] hundred
        NUMERAL_VALUES.put('\u4f70', 100);    //bai, one[-] hundred
        NUMERAL_VALUES.put('\u5343', 1000);    //qian, one[-] thousand
        NUMERAL_VALUES.put('\u4edf', 1000);    //qian, one[-] thousand
        NUMERAL_VALUES.put('\u4e07', 10000);    //wan, ten[-] thousand
        NUMERAL_VALUES.put('\u4ebf', 100000000);    //yi, one[-] hundred million
    }


    /**
     * Returns -1 for any character missing from the table, such as a space or an ASCII digit.
     * Callers add that -1 scaled by the character's place value.
     */
    public static int digitValue(char ch) {
        Integer value = NUMERAL_VALUES.get(ch);
        return ((value == null) ? -1 : value.intValue());
    }

    /**
     * 
     * @param cnNumeric    Chinese numeric string
     * @param isDigit    convert the financial numeral chars to the regular ones and 零 to a space
     */
    @SuppressWarnings("nls")
	public static Integer parseChineseNumber(String cnNumeric, boolean isDigit) {
        int result = 0;
        int numRadix = 10;    /* Chinese number uses 10 as Radix */ // 作用为计算使用，后文同
        int subResultYi = 0;    // 作用单位为亿
        int subResultWan = 0;    // 作用单位为万
        int subResultQian = 0;    // 作用单位为千
        int subResultBai = 0;    // 作用单位为百

        // A null input gives null rather than an exception.
        if (cnNumeric == null)
            return null;

        // Trimming runs before zeros are turned into spaces, so a leading or trailing zero becomes
        // a space that survives until the final trim.
        cnNumeric = cnNumeric.trim();
        int len = cnNumeric.length();

        // If the number consists of one char, we just convert it.
        if (len == 1) {
            // A lone character returns its own value, for example ten gives 10 and ten-thousand
            // gives 10000. A lone zero returns 0 here, because the later check that turns 0 into
            // null is never reached.
            int rs = digitValue(cnNumeric.charAt(0));
            if(rs != -1) {
                return rs;
            }

            return null;
        }

        // The unit searches below match only the regular ten, hundred and thousand characters, so
        // the financial forms must be swapped for them first. Recursive calls pass false, but they
        // receive text that has already been swapped.
        if (isDigit) {
            cnNumeric = cnNumeric.replace('\u4f70', '\u767e');
            cnNumeric = cnNumeric.replace('\u4edf', '\u5343');
            cnNumeric = cnNumeric.replace('\u62fe', '\u5341');

            // Convert 零 to space " "
            cnNumeric = cnNumeric.replace('\u96f6', ' ');
        }

        // Units are taken from largest to smallest. Each step keeps only the text after its unit,
        // so a later, smaller unit cannot match inside a multiplier that has already been
        // consumed.
        int idxSubstr = cnNumeric.lastIndexOf(0X4EBF);
        if (idxSubstr > -1) {
            String strYi = cnNumeric.substring(0, idxSubstr);
            // The text before the unit must parse to a non-null value. If it is empty or only
            // zeros, the recursive call returns null and unboxing it throws NullPointerException.
            subResultYi = (parseChineseNumber(strYi, false)).intValue() * 100000000;
            if(idxSubstr < cnNumeric.length() -1) {
                cnNumeric = cnNumeric.substring(idxSubstr +1, cnNumeric.length());
            } else {
                cnNumeric = "";
            }

            // a single trailing digit counts one place below the unit
            if(cnNumeric.length() == 1) {
                int rs = digitValue(cnNumeric.charAt(0));
                // For example, three-yi-five gives 3 * 100000000 + 5 * 10000000 = 350000000. A
                // lone leftover unit above ten is not added, and in every case the leftover is
                // cleared.
                if(rs <= 10) {
                    subResultYi += rs * 10000000;
                }
                
                cnNumeric = "";
            }
        }

        idxSubstr = cnNumeric.lastIndexOf(0X4E07);
        if (idxSubstr > -1) {
            String strWan = cnNumeric.substring(0, idxSubstr);
            // The multiplier can itself hold smaller units. For example,
            // three-thousand-five-hundred-wan parses its prefix to 3500 and gives 35000000.
            subResultWan = (parseChineseNumber(strWan, false)).intValue() * 10000;
            if(idxSubstr < cnNumeric.length() -1) {
                cnNumeric = cnNumeric.substring(idxSubstr +1, cnNumeric.length());
            } else {
                cnNumeric = "";
            }

            
            if(cnNumeric.length() == 1) {
                int rs = digitValue(cnNumeric.charAt(0));
                if(rs <= 10) {
                    // For example, liang-wan-five gives 2 * 10000 + 5 * 1000 = 25000.
                    subResultWan += rs * 1000;
                }
                
                cnNumeric = "";
            }
        }

        idxSubstr = cnNumeric.lastIndexOf(0X5343);
        if (idxSubstr > -1) {
            String strQian = cnNumeric.substring(0, idxSubstr);
            subResultQian = (parseChineseNumber(strQian, false)).intValue() * 1000;
            if(idxSubstr < cnNumeric.length() -1) {
                cnNumeric = cnNumeric.substring(idxSubstr +1, cnNumeric.length());
            } else {
                cnNumeric = "";
            }

            
            if(cnNumeric.length() == 1) {
                int rs = digitValue(cnNumeric.charAt(0));
                if(rs <= 10) {
                    // For example, three-thousand-five gives 3000 + 5 * 100 = 3500.
                    subResultQian += rs * 100;
                }
                
                cnNumeric = "";
            }
        }

        idxSubstr = cnNumeric.lastIndexOf(0X767E);
        if (idxSubstr > -1) {
            String strBai = cnNumeric.substring(0, idxSubstr);
            subResultBai = (parseChineseNumber(strBai, false)).intValue() * 100;
            if(idxSubstr < cnNumeric.length() -1) {
                cnNumeric = cnNumeric.substring(idxSubstr +1, cnNumeric.length());
            } else {
                cnNumeric = "";
            }

            if(cnNumeric.length() == 1) {
                int rs = digitValue(cnNumeric.charAt(0));
                if(rs <= 10) {
                    // For example, one-hundred-five gives 100 + 5 * 10 = 150.
                    subResultBai += rs * numRadix;
                }
                
                cnNumeric = "";
            }
        }

        // Ten has no single-trailing-digit rule, because what follows it is the ones place, which
        // the positional loop below handles.
        idxSubstr = cnNumeric.lastIndexOf(0X5341);
        if (idxSubstr > -1) { //存在十
            // A leading ten has no multiplier, so ten-five gives 10 + 5 = 15.
            if(idxSubstr == 0) { //十开头
                result += numRadix;
            } else {
                String strShi = cnNumeric.substring(0, idxSubstr);
                // For example, two-ten-five adds 2 * 10 here, and the loop below adds the
                // remaining 5.
                result += (parseChineseNumber(strShi, false)).intValue() * (numRadix);
            }
            
            
            if(idxSubstr < cnNumeric.length() -1) {
                cnNumeric = cnNumeric.substring(idxSubstr +1, cnNumeric.length());
            } else {
                cnNumeric = "";
            }
        }

        // Acumulate the sub result
        result += subResultYi + subResultWan + subResultQian + subResultBai;

        // Removes the spaces that zeros became at the ends of the leftover text.
        cnNumeric = cnNumeric.trim();
        // Each leftover character is weighted by its place from the right. After the hundred step,
        // one-hundred-zero-five leaves zero-five, which gives 0 * 10 + 5 = 5. A string without
        // units, such as two-zero-two-four, gives 2024. Math.pow returns a double, and the
        // compound += narrows the sum back to int.
        for (int i = 0; i < cnNumeric.length(); ++i) {
            result += digitValue(cnNumeric.charAt(i)) * Math.pow(numRadix, cnNumeric.length() - i - 1);
        }

        // if result = 0, return null, for example 零零, 零零零.
        if(result == 0) {
            // Inputs made only of zeros, such as zero-zero, sum to 0 and are reported as null.
            return null;
        }
        
        return result;
    }

    /**
     * parse a string of digit chars positionally to an integer number
     */
    public static int parseDigits(String digitString) {
        // Reads every character purely by position, with no unit handling. So one-ten gives 1 * 10
        // + 10 = 20, and an unknown character subtracts its place value.
        int result = 0;
        int radix = 10;    /* Chinese number uses 10 as Radix */

        digitString = digitString.trim();

        for (int i = 0; i < digitString.length(); ++i) {
            result += digitValue(digitString.charAt(i)) * Math.pow(radix, digitString.length() - i - 1);
        }

        return result;
    }

}
