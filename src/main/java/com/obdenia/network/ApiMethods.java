/*
 * Groups the endpoint path strings that ApiRequest appends to its server URL, with one nested
 * class per feature area so callers write names such as ApiMethods.Game.Live.LOBBY. The nested
 * classes hold only static string constants, which are read through the class name without
 * creating any instance. Each value is a path relative to the server root, with slashes between
 * segments and no leading slash, because execute joins server and method by plain concatenation.
 */
package com.obdenia.network;

public class ApiMethods
{
    /**
     * RemoteLog methods.
     */
    public class RemoteLog
    {
        /**
         * A single segment with no prefix, so it lands directly after the server base URL.
         */
        public final static String WRITE = "write";
    }

    /**
     * Socket methods.
     */
    public class Socket
    {
        /**
         * Unlike the Init and RemoteLog values, this one carries a socket/ prefix.
         */
        public final static String AUTH = "socket/auth";
    }

    /**
     * Inits methods.
     */
    public class Init
    {
        public final static String INIT_APPLICATION = "initApplication";
    }

    /**
     * Market methods.
     */
    public class Market
    {
        /**
         * Uses a different prefix from the three a_market paths below, so it and VERIFY reach
         * separate endpoints even though both end in verify.
         */
        public final static String AMAZON = "amazon_market/verify";
        public final static String GET_NUM = "a_market/getnum";
        public final static String REMOVE_NUM = "a_market/removenum";
        public final static String VERIFY = "a_market/verify";
    }

    /**
     * Game methods.
     */
    public class Game
    {
        /**
         * Sits directly under game/ rather than under one of the nested game groups.
         */
        public final static String PLAY = "game/extrabonus/play";

        /**
         * Paths under game/live/; the nested Cards class adds one more segment to CARDS.
         */
        public class Live
        {
            public final static String AUTODAUB_SINGLE_GAME = "game/live/buyautodaub";
            public final static String BINGO = "game/live/bingo";
            public final static String CARDS = "game/live/cards";
            public final static String GAME_OVER = "game/live/gameover";
            public final static String LOBBY = "game/live/lobby";
            public final static String REFRESH = "game/live/refresh";

            public class Cards
            {
                /**
                 * Equals Live.CARDS plus "/buy", mirroring the class nesting.
                 */
                public final static String BUY = "game/live/cards/buy";
            }
        }

        /**
         * COLLECT extends CARDS with /collect but is declared flat here, whereas Live uses a
         * nested Cards class for its extension.
         */
        public class Instant
        {
            public final static String CARDS = "game/instant/cards";
            public final static String COLLECT = "game/instant/cards/collect";
            public final static String LOBBY = "game/instant/lobby";
        }

        /**
         * All paths here share the game/user/ prefix; BUY extends CARDS with /buy, just as
         * Live.Cards.BUY extends Live.CARDS.
         */
        public class Psb
        {
            public final static String BINGO = "game/user/bingo";
            public final static String BUY = "game/user/cards/buy";
            public final static String CARDS = "game/user/cards";
            public final static String CHECKIN = "game/user/checkin";
            public final static String DAUB = "game/user/daub";
            public final static String INVITE = "game/user/invite";
            public final static String LOBBY = "game/user/lobby";
        }
    }

    /**
     * InstallReferrer methods.
     */
    public class InstallReferrer
    {
        /**
         * One underscore-joined segment, unlike the slash-separated paths elsewhere.
         */
        public final static String INSTALL_REFERRER = "install_referrer";
    }

    /**
     * Bonus methods.
     */
    public class Bonus
    {
        public final static String COLLECT = "bonus/collect";
    }

    /**
     * User methods.
     */
    public class User
    {
        /**
         * VIDEO_INCENTIVE is the only value in this group with two segments after user/; the
         * nested classes below each add one segment.
         */
        public final static String ASL_INCENTIVE = "user/info_asl";
        public final static String DEVICE = "user/device";
        public final static String FACEBOOK = "user/facebook";
        public final static String FIRST_LAUNCH = "user/firstlaunch";
        public final static String GIFTS = "user/gifts";
        public final static String NEW_OFFER = "user/newoffer";
        public final static String REFRESH = "user/refresh";
        public final static String REFRESH_ACCOUNT = "user/refreshaccount";
        public final static String REPORT_CHAT = "user/reportchat";
        public final static String TUTORIAL = "user/tutorial";
        public final static String VIDEO_INCENTIVE = "user/video_incentive/insufficient_coins";

        public class Email
        {
            public final static String INVITE = "user/email/invite";
            public final static String ISKNOWN = "user/email/isknown";
            public final static String NEW_USER = "user/email/newuser";
            public final static String PASSWORD = "user/email/password";
            public final static String RESET_PASSWORD = "user/email/resetpassword";
        }

        /**
         * LAB_AUTODAUB differs from AUTODAUB only by the lab prefix on its final segment.
         */
        public class Settings {
            public final static String AUTODAUB = "user/settings/autodaub";
            public final static String LAB_AUTODAUB = "user/settings/labautodaub";
        }

        /**
         * Each value extends User.FACEBOOK by one segment; User.FACEBOOK itself stays a separate
         * endpoint one level up.
         */
        public class Facebook
        {
            public final static String INCENTIVIZED = "user/facebook/incentivized";
            public final static String INVITE = "user/facebook/invite";
        }

        /**
         * Each value extends User.GIFTS by one segment; User.GIFTS itself is a separate, shorter
         * endpoint.
         */
        public class Gifts
        {
            public final static String COLLECT = "user/gifts/collect";
            public final static String DELETE = "user/gifts/delete";
            public final static String GIFTBACK = "user/gifts/giftback";
            public final static String SEND = "user/gifts/send";
        }
    }
}
