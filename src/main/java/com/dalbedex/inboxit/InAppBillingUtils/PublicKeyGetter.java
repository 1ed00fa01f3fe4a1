/*
 * Lazily created singleton that builds one key string from three literals. The first has each
 * character shifted down by one code unit, the second is used as is, and the third is reversed;
 * they are joined in that order.
 */
package com.dalbedex.inboxit.InAppBillingUtils;

public class PublicKeyGetter  {

    private PublicKeyGetter() {
    }

    private static PublicKeyGetter instance;
    /**
     * Synchronized so two threads arriving together on first use can't each create their own
     * instance.
     */
    public static synchronized PublicKeyGetter instance()
    {
        if (instance == null)
        {
            instance = new PublicKeyGetter();
        }
        return instance;
    }

    public String getAppKey()
    {
        // The three appends must stay in this order, since the result is plain concatenation and
        // any reordering yields a different string.
        String base = decrementEachLetter("NJJCJkBOChlriljH");
        base += getMiddleBit();
        base += reverseString("BAQADIQIMQNb00");
        return base;

    }
    private String decrementEachLetter(String str)
    {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            // Lowers each UTF-16 code unit by one in place on the copied array.
            --chars[i];
        }
        return String.valueOf(chars);
    }

    private String reverseString(String str)
    {
        StringBuilder sb = new StringBuilder(str);
        return sb.reverse().toString();
    }

    private String getMiddleBit()
    {
        return "9w0BAQEFAAOCAQ8AMIIBCgKCAQEApxUXDpkFa8qOwL1fRI7qKbUTAOfoOkiHfSDW+bQHS+vhF/GPGThorJNYZByPcEEjybjgddKFmMmEmLOL7r7nZhhr+mI40tBRzTe/RRsSgLX/0mbrl8xR+lxelgRIsPHnTkqltKmhqNRz8GKLkz/I78Fj9TlqpZ+BrcvhBYHCRqd0HQSAMq+n9GajoTfhFaYic/4fCR2L5tbbwSY4b8iJU8Gqnd9xhC8WqZvjwbtzPzsj72EkN0TdQB+5RfXU6CU+Ongen/4npH2QJwOuBq8jnLQ/pwCE3P/e6da0+Tcx2VADNHMfQh3kyLXpKzGiUFugUDchDxAyGcnTLg";
    }
}
