/*
 * Fixed lookup tables for template text, read by index: seven weather words and five pairs of
 * currency symbol and code.
 */
package com.cyverio.android.template;

public class TemplateBasicData
{
    public static class Price
    {
        public final String icon;
        public final String text;

        public Price(String icon, String text)
        {
            this.icon = icon;
            this.text = text;
        }
    }

    private static final String[] WEATHERS =
    { "晴", "阴", "云", "霭", "雾", "雨", "雪" };

    private static final Price[] PRICES =
    { new Price("￥:", "CNY"), new Price("￥:", "JPY"), new Price("$:", "USD"), new Price("€:", "ECU"), new Price("₩:", "KOW") };

    /**
     * Indexes 0 to 6 return a weather word and 7 or more return null; a negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getWeather(int index)
    {
        return index < WEATHERS.length ? WEATHERS[index] : null;
    }

    /**
     * Indexes 0 to 4 return a symbol (index 2 gives "$:") and 5 or more return null; a negative
     * index throws.
     */
    public static String getPriceIcon(int index)
    {
        return index >= PRICES.length ? null : PRICES[index].icon;
    }

    public static String getPriceText(int index)
    {
        return index >= PRICES.length ? null : PRICES[index].text;
    }

    /**
     * Returns the internal array itself, so writes into it change what getWeather returns.
     */
    public static String[] getWeathers()
    {
        return WEATHERS;
    }
}
