/*
 * Models a country for phone entry and supplies a built-in catalogue of them. The allCountryList
 * getter rebuilds the whole list on each access, and getBDPos(), getCountryByPhone and bdAsDefault
 * each work on a freshly built list or object, so callers never share a mutable catalogue.
 * Bangladesh is the special case throughout: its 880 prefix gets a shorter maxPhoneLength,
 * getBDPos finds its index, and getCountryByPhone falls back to it when no entry matches.
 * getDrawableNameForCountry turns a country's code into a name of the form flag_<code>.
 */
package com.jalrilin.ducommcore.model

import java.util.Locale

/**
 * All four properties are public vars and equals/hashCode are not overridden, so two Country
 * objects with identical fields still count as different for list operations such as indexOf or
 * contains.
 */
class Country {
    /**
     * Stays 0 only until a constructor body runs; both constructors assign it.
     */
    var maxPhoneLength: Int = 0
    /**
     * Declared nullable, but both constructors take non-null Strings; a null can only come from
     * later assignment, and the !! uses in the companion then throw NullPointerException.
     */
    var countryName: String?
    var phonePrefix: String?
    var countryCode: String?

    constructor(countryName: String, phonePrefix: String, countryCode: String) {
        this.countryName = countryName
        this.phonePrefix = phonePrefix
        this.countryCode = countryCode
        // Exact string comparison: "880" gives 11, and any other prefix, including "+880" or "
        // 880", gives 12. For example, Country("India", "91", "in") ends up with maxPhoneLength
        // 12.
        if ("880" == this.phonePrefix) {
            maxPhoneLength = 11
        } else {
            maxPhoneLength = 12
        }
    }

    /**
     * Use this overload when a country needs a length other than the 11/12 rule; the value is
     * stored without any check, so zero or negative lengths are kept as given.
     */
    constructor(
        countryName: String,
        phonePrefix: String,
        countryCode: String,
        maxPhoneLength: Int
    ) {
        this.countryName = countryName
        this.phonePrefix = phonePrefix
        this.countryCode = countryCode
        this.maxPhoneLength = maxPhoneLength
    }

    override fun toString(): String {
        // Produces text such as Country{countryName='Bangladesh', phonePrefix='880',
        // countryCode='bd', maxPhoneLength=11}; null fields appear as the word null.
        return "Country{" +
                "countryName='" + countryName + '\''.toString() +
                ", phonePrefix='" + phonePrefix + '\''.toString() +
                ", countryCode='" + countryCode + '\''.toString() +
                ", maxPhoneLength=" + maxPhoneLength +
                '}'.toString()
    }

    companion object {

        private val phonePrefixMap = HashMap<String?, String?>()

        /**
         * Builds a whole new catalogue just to search it; with the list below the result is 17,
         * the slot right after Bahrain.
         */
        @JvmStatic
        fun getBDPos(): Int {
            return getBDPos(this.allCountryList)
        }

        @JvmStatic
        fun getBDPos(allCountryList: java.util.ArrayList<Country>): Int {
            for (i in 0 until allCountryList.size) {
                val c = allCountryList[i]
                if ("880" == c.phonePrefix || "bd" == c.countryCode) {
                    return i
                }
            }

            return -1
        }

        /**
         * Each read returns a newly built Bangladesh object, not the instance held in any list, so
         * allCountryList.indexOf(bdAsDefault) is -1 under reference equality; use getBDPos to
         * locate Bangladesh in a list instead.
         */
        @JvmStatic
        val bdAsDefault: Country
            get() {
                return this.bdCountry
            }

        /**
         * Every access allocates a new ArrayList and new Country objects, so callers may sort or
         * edit their copy freely, but reading it repeatedly in a loop rebuilds the whole catalogue
         * each time. Entries are mostly alphabetical, with exceptions such as Timor-Leste among
         * the E names and the later Saint entries after Sri Lanka; order matters because
         * getCountryByPhone returns the first match and getBDPos returns a position.
         */
        @JvmStatic
        val allCountryList: java.util.ArrayList<Country>
            get() {
                val cCountryList = java.util.ArrayList<Country>()
                cCountryList.add(Country("Afghanistan", "93", "af"))
                cCountryList.add(Country("Albania", "355", "al"))
                cCountryList.add(Country("Algeria", "213", "dz"))
                // Four-digit values like 1684 are stored as a single prefix string; only "880" is
                // treated specially, so this entry gets the default length 12.
                cCountryList.add(Country("American Samoa", "1684", "as"))
                cCountryList.add(Country("Andorra", "376", "ad"))
                cCountryList.add(Country("Angola", "244", "ao"))
                cCountryList.add(Country("Anguilla", "1264", "ai"))
                cCountryList.add(Country("Antarctica", "672", "aq"))
                cCountryList.add(Country("Antigua and Barbuda", "1268", "ag"))
                cCountryList.add(Country("Argentina", "54", "ar"))
                cCountryList.add(Country("Armenia", "374", "am"))
                cCountryList.add(Country("Aruba", "297", "aw"))
                cCountryList.add(Country("Australia", "61", "au"))
                cCountryList.add(Country("Austria", "43", "at"))
                cCountryList.add(Country("Azerbaijan", "994", "az"))
                cCountryList.add(Country("Bahamas", "1242", "bs"))
                cCountryList.add(Country("Bahrain", "973", "bh"))
                // Bangladesh comes from the bdCountry getter, so it gets length 11 from the 880
                // rule like any other Bangladesh entry; it lands at index 17, which getBDPos()
                // reports.
                cCountryList.add(bdCountry)
                cCountryList.add(Country("Barbados", "1246", "bb"))
                cCountryList.add(Country("Belarus", "375", "by"))
                cCountryList.add(Country("Belgium", "32", "be"))
                cCountryList.add(Country("Belize", "501", "bz"))
                cCountryList.add(Country("Benin", "229", "bj"))
                cCountryList.add(Country("Bermuda", "1441", "bm"))
                cCountryList.add(Country("Bhutan", "975", "bt"))
                cCountryList.add(Country("Bolivia", "591", "bo"))
                cCountryList.add(Country("Bosnia and Herzegovina", "387", "ba"))
                cCountryList.add(Country("Botswana", "267", "bw"))
                cCountryList.add(Country("Brazil", "55", "br"))
                cCountryList.add(Country("British Indian Ocean Territory", "246", "io"))
                cCountryList.add(Country("British Virgin Islands", "1284", "vg"))
                cCountryList.add(Country("Brunei", "673", "bn"))
                cCountryList.add(Country("Bulgaria", "359", "bg"))
                cCountryList.add(Country("Burkina Faso", "226", "bf"))
                cCountryList.add(Country("Burma (Myanmar)", "95", "mm"))
                cCountryList.add(Country("Burundi", "257", "bi"))
                cCountryList.add(Country("Cambodia", "855", "kh"))
                cCountryList.add(Country("Cameroon", "237", "cm"))
                // phonePrefix is not unique here: "1" is also used for Puerto Rico and United
                // States, so a lookup by prefix alone cannot tell these three apart.
                cCountryList.add(Country("Canada", "1", "ca"))
                cCountryList.add(Country("Cape Verde", "238", "cv"))
                cCountryList.add(Country("Cayman Islands", "1345", "ky"))
                cCountryList.add(Country("Central African Republic", "236", "cf"))
                cCountryList.add(Country("Chad", "235", "td"))
                cCountryList.add(Country("Chile", "56", "cl"))
                cCountryList.add(Country("China", "86", "cn"))
                // Repeats Australia's "61", as does Cocos (Keeling) Islands on the next line.
                cCountryList.add(Country("Christmas Island", "61", "cx"))
                cCountryList.add(Country("Cocos (Keeling) Islands", "61", "cc"))
                cCountryList.add(Country("Colombia", "57", "co"))
                cCountryList.add(Country("Comoros", "269", "km"))
                cCountryList.add(Country("Republic of the Congo", "242", "cg"))
                cCountryList.add(
                    Country("Democratic Republic of the Congo", "243", "cd")
                )
                cCountryList.add(Country("Cook Islands", "682", "ck"))
                cCountryList.add(Country("Costa Rica", "506", "cr"))
                cCountryList.add(Country("Croatia", "385", "hr"))
                cCountryList.add(Country("Cuba", "53", "cu"))
                cCountryList.add(Country("Cyprus", "357", "cy"))
                cCountryList.add(Country("Czech Republic", "420", "cz"))
                cCountryList.add(Country("Denmark", "45", "dk"))
                cCountryList.add(Country("Djibouti", "253", "dj"))
                cCountryList.add(Country("Dominica", "1767", "dm"))
                cCountryList.add(Country("Dominican Republic", "1809", "do"))
                // Placed among the E names rather than under T, so code must not assume strict
                // alphabetical order in this list.
                cCountryList.add(Country("Timor-Leste", "670", "tl"))
                cCountryList.add(Country("Ecuador", "593", "ec"))
                cCountryList.add(Country("Egypt", "20", "eg"))
                cCountryList.add(Country("El Salvador", "503", "sv"))
                cCountryList.add(Country("Equatorial Guinea", "240", "gq"))
                cCountryList.add(Country("Eritrea", "291", "er"))
                cCountryList.add(Country("Estonia", "372", "ee"))
                cCountryList.add(Country("Ethiopia", "251", "et"))
                cCountryList.add(Country("Falkland Islands", "500", "fk"))
                cCountryList.add(Country("Faroe Islands", "298", "fo"))
                cCountryList.add(Country("Fiji", "679", "fj"))
                cCountryList.add(Country("Finland", "358", "fi"))
                cCountryList.add(Country("France", "33", "fr"))
                cCountryList.add(Country("French Polynesia", "689", "pf"))
                cCountryList.add(Country("Gabon", "241", "ga"))
                cCountryList.add(Country("Gambia", "220", "gm"))
                // Shares "970" with West Bank; only their codes, gz and wb, tell them apart.
                cCountryList.add(Country("Gaza Strip", "970", "gz"))
                cCountryList.add(Country("Georgia", "995", "ge"))
                cCountryList.add(Country("Germany", "49", "de"))
                cCountryList.add(Country("Ghana", "233", "gh"))
                cCountryList.add(Country("Gibraltar", "350", "gi"))
                cCountryList.add(Country("Greece", "30", "gr"))
                cCountryList.add(Country("Greenland", "299", "gl"))
                cCountryList.add(Country("Grenada", "1473", "gd"))
                cCountryList.add(Country("Guam", "1671", "gu"))
                cCountryList.add(Country("Guatemala", "502", "gt"))
                cCountryList.add(Country("Guinea", "224", "gn"))
                cCountryList.add(Country("Guinea-Bissau", "245", "gw"))
                cCountryList.add(Country("Guyana", "592", "gy"))
                cCountryList.add(Country("Haiti", "509", "ht"))
                cCountryList.add(Country("Honduras", "504", "hn"))
                cCountryList.add(Country("Hong Kong", "852", "hk"))
                cCountryList.add(Country("Hungary", "36", "hu"))
                cCountryList.add(Country("Iceland", "354", "is"))
                cCountryList.add(Country("India", "91", "in"))
                cCountryList.add(Country("Indonesia", "62", "id"))
                cCountryList.add(Country("Iran", "98", "ir"))
                cCountryList.add(Country("Iraq", "964", "iq"))
                cCountryList.add(Country("Ireland", "353", "ie"))
                // "44" appears three times in the list: Isle of Man, Jersey and United Kingdom.
                cCountryList.add(Country("Isle of Man", "44", "im"))
                cCountryList.add(Country("Israel", "972", "il"))
                cCountryList.add(Country("Italy", "39", "it"))
                cCountryList.add(Country("Ivory Coast", "225", "ci"))
                cCountryList.add(Country("Jamaica", "1876", "jm"))
                cCountryList.add(Country("Japan", "81", "jp"))
                cCountryList.add(Country("Jersey", "44", "je"))
                cCountryList.add(Country("Jordan", "962", "jo"))
                // "7" is also Russia's prefix further down.
                cCountryList.add(Country("Kazakhstan", "7", "kz"))
                cCountryList.add(Country("Kenya", "254", "ke"))
                cCountryList.add(Country("Kiribati", "686", "ki"))
                cCountryList.add(Country("Kosovo", "383", "xk"))
                cCountryList.add(Country("Kuwait", "965", "kw"))
                cCountryList.add(Country("Kyrgyzstan", "996", "kg"))
                cCountryList.add(Country("Laos", "856", "la"))
                cCountryList.add(Country("Latvia", "371", "lv"))
                cCountryList.add(Country("Lebanon", "961", "lb"))
                cCountryList.add(Country("Lesotho", "266", "ls"))
                cCountryList.add(Country("Liberia", "231", "lr"))
                cCountryList.add(Country("Libya", "218", "ly"))
                cCountryList.add(Country("Liechtenstein", "423", "li"))
                cCountryList.add(Country("Lithuania", "370", "lt"))
                cCountryList.add(Country("Luxembourg", "352", "lu"))
                cCountryList.add(Country("Macau", "853", "mo"))
                cCountryList.add(Country("Macedonia", "389", "mk"))
                cCountryList.add(Country("Madagascar", "261", "mg"))
                cCountryList.add(Country("Malawi", "265", "mw"))
                cCountryList.add(Country("Malaysia", "60", "my"))
                cCountryList.add(Country("Maldives", "960", "mv"))
                cCountryList.add(Country("Mali", "223", "ml"))
                cCountryList.add(Country("Malta", "356", "mt"))
                cCountryList.add(Country("Marshall Islands", "692", "mh"))
                cCountryList.add(Country("Mauritania", "222", "mr"))
                cCountryList.add(Country("Mauritius", "230", "mu"))
                cCountryList.add(Country("Mayotte", "262", "yt"))
                cCountryList.add(Country("Mexico", "52", "mx"))
                cCountryList.add(Country("Micronesia", "691", "fm"))
                cCountryList.add(Country("Moldova", "373", "md"))
                cCountryList.add(Country("Monaco", "377", "mc"))
                cCountryList.add(Country("Mongolia", "976", "mn"))
                cCountryList.add(Country("Montenegro", "382", "me"))
                cCountryList.add(Country("Montserrat", "1664", "ms"))
                cCountryList.add(Country("Morocco", "212", "ma"))
                cCountryList.add(Country("Mozambique", "258", "mz"))
                cCountryList.add(Country("Namibia", "264", "na"))
                cCountryList.add(Country("Nauru", "674", "nr"))
                cCountryList.add(Country("Nepal", "977", "np"))
                cCountryList.add(Country("Netherlands", "31", "nl"))
                cCountryList.add(Country("Netherlands Antilles", "599", "an"))
                cCountryList.add(Country("New Caledonia", "687", "nc"))
                cCountryList.add(Country("New Zealand", "64", "nz"))
                cCountryList.add(Country("Nicaragua", "505", "ni"))
                cCountryList.add(Country("Niger", "227", "ne"))
                cCountryList.add(Country("Nigeria", "234", "ng"))
                cCountryList.add(Country("Niue", "683", "nu"))
                cCountryList.add(Country("Norfolk Island", "672", "nf"))
                cCountryList.add(Country("Northern Mariana Islands", "1670", "mp"))
                cCountryList.add(Country("North Korea", "850", "kp"))
                cCountryList.add(Country("Norway", "47", "no"))
                cCountryList.add(Country("Oman", "968", "om"))
                cCountryList.add(Country("Pakistan", "92", "pk"))
                cCountryList.add(Country("Palau", "680", "pw"))
                cCountryList.add(Country("Panama", "507", "pa"))
                cCountryList.add(Country("Papua New Guinea", "675", "pg"))
                cCountryList.add(Country("Paraguay", "595", "py"))
                cCountryList.add(Country("Peru", "51", "pe"))
                cCountryList.add(Country("Philippines", "63", "ph"))
                cCountryList.add(Country("Pitcairn Islands", "870", "pn"))
                cCountryList.add(Country("Poland", "48", "pl"))
                cCountryList.add(Country("Portugal", "351", "pt"))
                cCountryList.add(Country("Puerto Rico", "1", "pr"))
                cCountryList.add(Country("Qatar", "974", "qa"))
                cCountryList.add(Country("Romania", "40", "ro"))
                cCountryList.add(Country("Russia", "7", "ru"))
                cCountryList.add(Country("Rwanda", "250", "rw"))
                cCountryList.add(Country("Saint Barthelemy", "590", "bl"))
                cCountryList.add(Country("Samoa", "685", "ws"))
                cCountryList.add(Country("San Marino", "378", "sm"))
                cCountryList.add(Country("Sao Tome and Principe", "239", "st"))
                cCountryList.add(Country("Saudi Arabia", "966", "sa"))
                cCountryList.add(Country("Senegal", "221", "sn"))
                cCountryList.add(Country("Serbia", "381", "rs"))
                cCountryList.add(Country("Seychelles", "248", "sc"))
                cCountryList.add(Country("Sierra Leone", "232", "sl"))
                cCountryList.add(Country("Singapore", "65", "sg"))
                cCountryList.add(Country("Slovakia", "421", "sk"))
                cCountryList.add(Country("Slovenia", "386", "si"))
                cCountryList.add(Country("Solomon Islands", "677", "sb"))
                cCountryList.add(Country("Somalia", "252", "so"))
                cCountryList.add(Country("South Africa", "27", "za"))
                cCountryList.add(Country("South Korea", "82", "kr"))
                cCountryList.add(Country("Spain", "34", "es"))
                cCountryList.add(Country("Sri Lanka", "94", "lk"))
                // Saint Helena and the Saint entries that follow sit after Sri Lanka, out of
                // alphabetical order.
                cCountryList.add(Country("Saint Helena", "290", "sh"))
                cCountryList.add(Country("Saint Kitts and Nevis", "1869", "kn"))
                cCountryList.add(Country("Saint Lucia", "1758", "lc"))
                cCountryList.add(Country("Saint Martin", "1599", "mf"))
                cCountryList.add(Country("Saint Pierre and Miquelon", "508", "pm"))
                cCountryList.add(
                    Country(
                        "Saint Vincent and the Grenadines",
                        "1784", "vc"
                    )
                )
                cCountryList.add(Country("Sudan", "249", "sd"))
                cCountryList.add(Country("Suriname", "597", "sr"))
                cCountryList.add(Country("Svalbard", "47", "sj"))
                cCountryList.add(Country("Swaziland", "268", "sz"))
                cCountryList.add(Country("Sweden", "46", "se"))
                cCountryList.add(Country("Switzerland", "41", "ch"))
                cCountryList.add(Country("Syria", "963", "sy"))
                cCountryList.add(Country("Taiwan", "886", "tw"))
                cCountryList.add(Country("Tajikistan", "992", "tj"))
                cCountryList.add(Country("Tanzania", "255", "tz"))
                cCountryList.add(Country("Thailand", "66", "th"))
                cCountryList.add(Country("Togo", "228", "tg"))
                cCountryList.add(Country("Tokelau", "690", "tk"))
                cCountryList.add(Country("Tonga", "676", "to"))
                cCountryList.add(Country("Trinidad and Tobago", "1868", "tt"))
                cCountryList.add(Country("Tunisia", "216", "tn"))
                cCountryList.add(Country("Turkey", "90", "tr"))
                cCountryList.add(Country("Turkmenistan", "993", "tm"))
                cCountryList.add(Country("Turks and Caicos Islands", "1649", "tc"))
                cCountryList.add(Country("Tuvalu", "688", "tv"))
                cCountryList.add(Country("United Arab Emirates", "971", "ae"))
                cCountryList.add(Country("Uganda", "256", "ug"))
                // United Kingdom comes after Uganda and before Ukraine, another break from strict
                // alphabetical order.
                cCountryList.add(Country("United Kingdom", "44", "gb"))
                cCountryList.add(Country("Ukraine", "380", "ua"))
                cCountryList.add(Country("Uruguay", "598", "uy"))
                cCountryList.add(Country("United States", "1", "us"))
                cCountryList.add(Country("Uzbekistan", "998", "uz"))
                cCountryList.add(Country("Vanuatu", "678", "vu"))
                cCountryList.add(Country("Holy See (Vatican City)", "39", "va"))
                cCountryList.add(Country("Venezuela", "58", "ve"))
                cCountryList.add(Country("Vietnam", "84", "vn"))
                cCountryList.add(Country("US Virgin Islands", "1340", "vi"))
                cCountryList.add(Country("Wallis and Futuna", "681", "wf"))
                cCountryList.add(Country("West Bank", "970", "wb"))
                cCountryList.add(Country("Western Sahara", "212", "eh"))
                cCountryList.add(Country("Yemen", "967", "ye"))
                cCountryList.add(Country("Zambia", "260", "zm"))
                cCountryList.add(Country("Zimbabwe", "263", "zw"))
                // The caller owns the returned list; no other reference to it is kept.
                return cCountryList
            }

        /**
         * A computed property, not a stored one: each read constructs a fresh Bangladesh entry,
         * which the first constructor gives maxPhoneLength 11.
         */
        private val bdCountry: Country
            get() = Country("Bangladesh", "880", "bd")

        /**
         * Returns the first country, in list order, whose countryCode is a prefix of phone, or
         * Bangladesh when none is. The test uses countryCode, and every code in the catalogue is
         * two lower-case letters, so only the first two characters of phone decide: "in12345"
         * gives India, while "8801712345678" or an empty phone matches no code and falls back to
         * Bangladesh. startsWith is case-sensitive, so "IN12345" also falls back.
         */
        fun getCountryByPhone(phone: String): Country? {
            // Read once into a local so the search and the fallback index both refer to the same
            // copy; every getter call builds a separate list.
            val allCountryList = this.allCountryList
            val iterator = allCountryList.iterator()

            var c: Country
            do {
                if (!iterator.hasNext()) {
                    // Fall back to Bangladesh when nothing matches
                    val bdPos = getBDPos(allCountryList)
                    // bdPos is computed on this same list, so when found it is always below size;
                    // in practice the check only rejects -1. With the catalogue built here
                    // Bangladesh is always present, so the null return below is not reached.
                    if (bdPos > -1 && bdPos < allCountryList.size) {
                        return allCountryList[bdPos]
                    }

                    return null
                }

                // The loop ends as soon as the fetched entry's code is a prefix of phone; the !!
                // in the condition throws if an entry's countryCode is null, which never happens
                // for entries built by the getter.
                c = iterator.next()
            } while (!phone.startsWith(c.countryCode!!))

            return c
        }

        /**
         * Lower-cases with Locale.ENGLISH so the result does not depend on the device locale, for
         * example the Turkish dotless i; "BD" or "bd" both give "flag_bd". Throws
         * NullPointerException when countryCode has been set to null.
         */
        fun getDrawableNameForCountry(c: Country): String {
            return "flag_" + c.countryCode!!.lowercase(Locale.ENGLISH)
        }
    }
}
