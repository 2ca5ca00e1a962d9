/*
 * Classifies the running device at startup and records the result in static flags, then measures
 * memory. detectDevice gathers the user agent, platform and model strings, display and pointer
 * capabilities and file-access permissions. It sets platformCode from a chain of string and class
 * probes and then applies per-code and per-model adjustments. Each later rule can overwrite an
 * earlier one, so the order of the blocks decides the final values. estimateHeapLimit reads
 * lowMemory, compactScreen, memoryProbeCount and platformCode, all of which detectDevice writes,
 * so its result depends on detectDevice having run first. probeFreeMemory independently sizes the
 * cost of a 100×100 image.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Many names written below, such as deviceType, needsKeyRepeat, fontSize, userAgent and
 * freeMemory, are not declared in this class and are inherited static fields, so detection results
 * land in the superclass state.
 */
class DeviceProfile extends DeviceBase {

    /**
     * Stays -1 when no vendor rule matched. Otherwise it holds 0, 1, 2, 3, 4, 6 or 13 from the
     * detection chain, or 8 for platforms starting with "vs". Later blocks switch on this value,
     * and the sxg75/ef81 rule can force it to 2 after the switch has already run.
     */
    static int platformCode = -1;

    static boolean sonyEricssonDevice = false;

    static boolean lowMemory = false;

    static int zoomLevel = 0;

    static boolean compactScreen = false;

    /**
     * Upper bound on the 8 KB blocks estimateHeapLimit allocates. Because the loop test is <=, up
     * to count + 1 blocks are taken, so 384 allows 385 × 8192 = 3,153,920 bytes. Code-0 devices
     * that are 176 wide lower it to 150 and code 6 lowers it to 79. Both values fall below the 256
     * threshold of the lowMemoryHeap check.
     */
    public static int memoryProbeCount = 384;

    /**
     * Stays 0 unless a device rule assigns 2475, 1024, 256 or 260.
     */
    static int bufferSize = 0;

    static boolean largeHeapDevice = false;

    static boolean symbianPlatform = false;

    static boolean fullScreenSupport = false;

    static boolean smallDisplay = false;

    static boolean legacySamsung = false;

    static boolean p910Device = false;

    static boolean reservedFlag = false;

    /**
     * Always assigned together with keypadDigits, and every pair assigned here has equal lengths
     * (12, 18 or 21 characters), so the character at an index lines up with the keypadDigits
     * character at the same index.
     */
    static String keyLayout = null;

    static String keypadDigits = null;

    static boolean fileConnectionSupported = false;

    /**
     * Holds the checkPermission result for file reads. The code-1 block treats 0 as a denial that
     * disables file access; -1 remains until detection runs.
     */
    static int fileReadPermission = -1;

    static int fileWritePermission = -1;

    static boolean nokia6680Device = false;

    static boolean keyboardVariant = false;

    static boolean extendedFeatures = false;

    static boolean keypadMapped = false;

    static int rendererMode = 1;

    static boolean qwertyKeypad = false;

    static boolean qwertyExtended = false;

    static void reset() {

    }

    static void detectDevice() {
        // The OM-UA application property takes priority. The download user agent is only a
        // fallback, and both may be absent.
        userAgent = Browser.instance.getAppProperty("OM-UA");
        if (userAgent == null) {
            userAgent = Browser.instance.getAppProperty("DOWNLOADED_WITH_USER_AGENT");
        }


        // A null agent becomes "" so every later indexOf test simply fails instead of throwing.
        // Lowercasing makes all agent and platform matches case-insensitive, which is why every
        // literal below is lowercase.
        String userAgentLC = userAgent == null ? "" : userAgent.
                toLowerCase();
        String platform = getProperty("microedition.platform");
        if (platform == null) {
            platform = "";
        }
        platform = platform.toLowerCase();
        String deviceModel = getProperty("device.model");
        if (deviceModel == null) {
            deviceModel = "";
        }
        deviceModel = deviceModel.toLowerCase();
        int alphaLevels = Browser.display.numAlphaLevels();

        // Two alpha levels means only opaque or transparent pixels, so blending is assumed only
        // above that.
        alphaBlend = alphaLevels > 2;

        // Pointer flags start from the canvas itself, and model lists further down force them on
        // or off.
        pointerEvents = ( (Canvas) DisplayHolder.current).hasPointerEvents();
        pointerMotionEvents = ( (Canvas) DisplayHolder.current).
                hasPointerMotionEvents();

        fileConnectionSupported = getProperty("microedition.io.file.FileConnection.version") !=
                null;
        fileReadPermission = Browser.instance.
                checkPermission("javax.microedition.io.Connector.file.read");
        fileWritePermission = Browser.instance.
                checkPermission("javax.microedition.io.Connector.file.write");

        // A user-agent marker can veto file access even when the FileConnection property is
        // present.
        if (userAgentLC.indexOf("lg/ku800/") >= 0) {
            fileConnectionSupported = false;
        }
        // Set before the vendor chain, so a "vs" platform keeps code 8 only if no chain branch
        // matches as well.
        if (platform.startsWith("vs")) {
            platformCode = 8;
        }
        
        // Vendor detection from platform string, system properties and vendor API classes
        if (platform.indexOf("nokia") >= 0 ||
            platform.equals("siemens_sx1") ||
            platform.equals("sendo x") ||
            platform.equals("panasonic x700")) {
            // The first matching branch wins. Platform-string tests are placed before the class
            // and property probes, so a device that satisfies several branches gets the earliest
            // one.
            platformCode = 0;
        } else if (platform.indexOf("palm") >= 0 && !platform.startsWith("windows ce")) {
            
            // Platforms starting with "windows ce" are kept out of this code even when they
            // contain "palm". They can then fall through to -1, where the windows ce rule sets
            // canvasFallback and keyboardVariant.
            platformCode = 6;
        } else if (hasClass("com.siemens.mp.lcdui.Image")) {
            platformCode = 2;
        } else if (hasClass("com.motorola.phonebook.PhoneBookRecord") ||
                   hasClass("com.motorola.Dialer") ||
                   hasClass("com.motorola.phone.Dialer") ||
                   hasClass("com.motorola.graphics.j3d.Light") ||
                   hasClass("com.motorola.lwt.ComponentScreen") ||
                   hasClass("com.motorola.game.GameScreen") ||
                   hasClass("com.motorola.funlight.FunLight") ||
                   hasClass("com.motorola.multimedia.Lighting") ||
                   hasClass("com.motorola.io.ConnectorEvent") ||
                   hasClass("com.motorola.extensions.ScalableJPGImage") ||
                   getProperty("batterylevel") != null ||
                   getProperty("BatteryLevel") != null ||
                   hasClass("com.mot.iden.multimedia.Lighting")) {
            platformCode = 1;
        } else if (platform.indexOf("sonyericsson") >= 0 ||
                   platform.equals("symbian os") ||
                   getProperty("com.sonyericsson.IMEI") != null ||
                   getProperty("com.sonyericsson.imei") != null) {
            platformCode = 3;
        } else if (hasClass("com.samsung.util.AudioClip") ||
                   hasClass("com.samsung.util.LCDLight") ||
                   hasClass("com.samsung.util.SM") ||
                   hasClass("com.samsung.util.SMS") ||
                   hasClass("com.samsung.util.Vibration") ||
                   deviceModel.startsWith("sgh")) {
            platformCode = 4;
        } else if ("rolltech java".equals(deviceModel)) {
            platformCode = 13;
        }
       
        
        // The class probe result is reused in the default branch, in the code-1 block and in the
        // code -1 block.
        boolean jblend = hasClass("com.jblend.util.Case");
        boolean sprint = false;

        String profiles = getProperty("microedition.profiles");

        int w = DisplayHolder.current.getWidth();
        int h = DisplayHolder.current.getHeight();
        int numColors = Browser.display.numColors();
        // Needed for the exact-profile matches below, which require CLDC-1.1 together with
        // specific sizes and color counts.
        boolean hasCLDC11 = false;
        String configProp = getProperty("microedition.configuration");

        if (configProp != null && configProp.indexOf("CLDC-1.1") >= 0) {
            hasCLDC11 = true;
        }
        

        // Every code without its own case, including 8, 13 and -1, goes to default and gets
        // deviceType -1 before its specific block later on.
        switch (platformCode) {
            case 0: // Nokia

                deviceType = -4;

                // These markers give deviceType 2 with a 12-key mapping. The e55 branch uses
                // deviceType 5 and an 18-key mapping in which several letters share a digit.
                if (platform.indexOf("e61") >= 0 ||
                    platform.indexOf("e62") >= 0 ||
                    platform.indexOf("e63") >= 0 ||
                    platform.indexOf("e71") >= 0 ||
                    platform.indexOf("e72") >= 0 ||
                    platform.startsWith("nokia9300/") ||
                    platform.startsWith("nokia9300i/") ||
                    platform.startsWith("nokia9500/") ||
                    platform.startsWith("nokiac3-00/")) {

                    deviceType = 2;
                    needsKeyRepeat = true;
                    keyLayout = "rtyfghvbnmuj";
                    keypadDigits = "1234567890*#";
                    keypadMapped = true;

                } else if (platform.indexOf("n97") >= 0) {
                    deviceType = 2;
                    needsKeyRepeat = true;
                    keyLayout = "qwertyuiopjh";
                    keypadDigits = "1234567890*#";
                    keypadMapped = true;
                } else if (platform.indexOf("e55") >= 0) {
                    deviceType = 5;
                    needsKeyRepeat = true;
                    keyLayout = "ertyuidfghjkcvbnm ";
                    keypadDigits = "112233445566778890";
                    keypadMapped = true;

                }
                
                

                // Matching platforms get key repeat in addition to any model branch above.
                if (platform.startsWith("nokian") ||
                    platform.startsWith("nokiae") ||
                    getProperty("com.nokia.mid.countrycode") != null ||
                    platform.startsWith("nokia6124") ||
                    platform.startsWith("nokia6120") ||
                    platform.startsWith("nokia6121") ||
                    platform.startsWith("nokia5700") ||
                    platform.startsWith("nokia6110") ||
                    platform.startsWith("nokia5500")) {

                    needsKeyRepeat = true;

                }
                
                // Runs after the previous test on purpose: "nokiae90-1/" also starts with
                // "nokiae", so key repeat is first switched on and then switched back off here.
                if (platform.startsWith("nokiae90-1/")) {
                    
                    needsKeyRepeat = false;
                    keypadMapped = true;
                    
                }
                

                break;

            case 1: // Motorola

                // The same class that marks the second Motorola-style device type also triggers
                // the low-memory flags in the code-1 block.
                if (hasClass("com.mot.iden.multimedia.Lighting")) {

                    deviceType = -6;

                } else {

                    deviceType = -5;

                }

                break;

            case 2: // Siemens

                deviceType = -7;

                if (platform.startsWith("sk6r")) {

                    deviceType = 0;

                }

                break;

            case 3: // Sony Ericsson

                // Key repeat is enabled for all code-3 devices except the t270 and t280 markers.
                if (platform.indexOf("t270") < 0 &&
                    platform.indexOf("t280") < 0) {

                    needsKeyRepeat = true;

                }

                deviceType = -2;

                // The order matters: "p910" also contains "p9", so testing it first gives p910
                // deviceType 0 rather than 2.
                if (platform.indexOf("symbian") >= 0) {

                    deviceType = 0;

                } else if (platform.indexOf("p910") >= 0) {

                    deviceType = 0;

                } else if (platform.indexOf("m600") >= 0 ||
                           platform.indexOf("p1") >= 0 ||
                           platform.indexOf("p9") >= 0) {

                    deviceType = 2;

                } else if (hasClass("com.sonyericsson.iapinfo.AccessPointEvent")) {

                    deviceType = -3;

                }

                if (platform.indexOf("u1i") >= 0) {
                    
                    extendedFeatures = true;
                    
                }

                break;

            case 4: // Samsung

                deviceType = -8;

                break;

            case 6: // Palm

                deviceType = 4;
                needsKeyRepeat = true;

                break;

            default:

                deviceType = -1;

                // Only the first matching model branch applies. A platform starting with "vs"
                // under code 8 stops at its branch, so it keeps deviceType -1 and skips the tests
                // after it.
                if (platform.indexOf("sunmicrosystems_wtk") >= 0) {

                    needsKeyRepeat = true;

                } else if (platform.startsWith("lg-kc550")) {

                    screenVariant = 0;
                    needsKeyRepeat = true;

                } else if (platform.startsWith("lg-gt360") ||
                           platform.startsWith("lg-ks360")) {

                    screenVariant = 1;

                } else if (platformCode == 8 &&
                           platform.startsWith("vs")) {


                } else if ( platform.indexOf("motoq") >= 0) {

                    needsKeyRepeat = false;
                    deviceType = 2;
                    screenVariant = 1;

                } else if (platform.indexOf("palm treo 700w") >= 0) {

                    needsKeyRepeat = true;
                    deviceType = 2;

                } else if (jblend ||
                           platform.equals("jbed-fastdac") ||
                           platform.indexOf("windows") >= 0 ||
                           platform.indexOf("intent") >= 0 ||
                           platform.equals("jbed") && h > 128 && w > 128) {

                    // Touch-capable canvases get screenVariant 0, the others 1.
                    screenVariant = pointerEvents ? 0 : 1;

                }

                break;
        }

        sprint = hasClass("com.sprintpcs.util.System");


        // Only unclassified devices (deviceType -1) become -9, so a recognised vendor keeps its
        // own type even when the carrier class exists.
        if (sprint && deviceType == -1) {

            deviceType = -9;
            needsKeyRepeat = true;
            

        }


        if (platformCode == 0) {
        	

            // compactScreen uses a strict < 176 here, while the code-3 block uses <= 176.
            if (w < 176) {
                compactScreen = true;

            }


            // Font size follows width bands. For example, w = 176 gives 17, w = 240 gives 22 and w
            // = 360 gives 28.
            if (w <= 128) {
                fontSize = 13;
                fontSizeAlt = 13;

            } else if (w <= 176) {
                fontSize = 17;
                fontSizeAlt = 17;

            } else if (w <= 240) {
                fontSize = 22;
                fontSizeAlt = 22;

            } else {
                fontSize = 28;
                fontSizeAlt = 28;

            }



            // Width exactly 176 also lowers memoryProbeCount to 150, which keeps these devices out
            // of the lowMemoryHeap rule at the end of estimateHeapLimit.
            if (w == 176) {
                needsKeyRepeat = true;



                memoryProbeCount = 150;
            }


            if (platform.indexOf("3220") >= 0) {
                largeFont = true;

            }


            if (platform.startsWith("nokia6260/")) {
                largeHeapDevice = true;
            }
            if (platform.startsWith("nokia6600/")) {
                largeHeapDevice = true;
            }
            if (platform.startsWith("nokia6620/")) {
                largeHeapDevice = true;
            }
            if (platform.startsWith("nokia6630/")) {
                // Firmware older than the suffix loses file access. For example,
                // "nokia6630/5.03.08" compares "/5.03.08" with "/6.03.40", which is negative, so
                // fileConnectionSupported becomes false.
                if (compareVersionSuffix(platform, "/6.03.40") < 0) {
                    fileConnectionSupported = false;
                }
                extendedFeatures = true;
            }
            if (platform.startsWith("nokia6670/")) {
                largeHeapDevice = true;
            }
            if (platform.startsWith("nokia6680/")) {
                nokia6680Device = true;
            }
            if (platform.startsWith("nokia7610/")) {
                largeHeapDevice = true;
            }
            if (platform.startsWith("nokia7710/")) {
                largeHeapDevice = true;
            }
            if (platform.startsWith("nokia9300/") ||
                platform.startsWith("nokia9300i/")) {
                largeHeapDevice = true;
            }
            if (platform.startsWith("nokia9500/")) {
                largeHeapDevice = true;
            }


            if (platform.startsWith("nokian72/") ||
                platform.startsWith("nokian70/") ||
                platform.startsWith("nokian70-1/")) {

				fullScreenSupport = true;
				

            }

        }


        if (platformCode == 3) {

            if (w <= 176) {

                compactScreen = true;
            }


            fontSize = -22;
            fontSizeAlt = 22;


            if (platform.indexOf("p910") >= 0) {
                p910Device = true;
                symbianPlatform = true;

            }
            if (platform.indexOf("symbian") >= 0) {
                symbianPlatform = true;
            }


            // Devices with the wireless messaging multipart class but without the AMMS
            // GlobalManager class get bufferSize 2475.
            if (hasClass("javax.wireless.messaging.MultipartMessage") &&
                !hasClass("javax.microedition.amms.GlobalManager")) {
                bufferSize = 2475;
            }


            // Assigns a 21-entry key mapping, paired by index with keypadDigits.
            if (platform.startsWith("sonyericssonp1") ||
                platform.startsWith("sonyericssonm600")) {

                keyLayout = "ertyuidfghjkcxvbnm \ufffd\ufffc";
                keypadDigits = "1122334455667788990*#";

            }



            if (w <= 176) {

                smallDisplay = true;

            }
            
            if (platform.startsWith("sonyericssonm600")
                || platform.startsWith("sonyericssong608")
                || platform.startsWith("sonyericssong700")
                || platform.startsWith("sonyericssong900")
                || platform.startsWith("sonyericssong958")
                || platform.startsWith("sonyericssonw960")
                || platform.startsWith("sonyericssonp990")
                || platform.startsWith("sonyericssonp1c/")
                || platform.startsWith("sonyericssonp1i/")) {

                fullScreenSupport = true;

            }

            sonyEricssonDevice = true;
        }


        if (platformCode == 1) {

            // File access only when both read and write permissions are not denied
            fileConnectionSupported = fileConnectionSupported && fileReadPermission != 0 && fileWritePermission != 0;
            bufferSize = 1024;

            if (platform.indexOf("symbian") >= 0) {
                symbianPlatform = true;
            }

            // On code 1, the jblend class turns off alpha blending and installs a 12-key mapping.
            if (jblend) {
                alphaBlend = false;
                keyLayout = "ertdfgxcv+zb";
                keypadDigits = "1234567890*#";
            }

            if (hasClass("com.mot.iden.multimedia.Lighting")) {
                lowMemory = true;
                idenDevice = true;
                altGraphicsMode = true;
                lowPrecision = true;
            }

        }


        if (platformCode == 4) {

            if (deviceModel.endsWith("sgh-gt-b2700") ||
                deviceModel.startsWith("sgh-g400") ||
                deviceModel.startsWith("gt-c5510") ||
                deviceModel.startsWith("m7500") ||
                platform.startsWith("s7220") ||
                platform.startsWith("s7350") ||
                platform.startsWith("sgh-t469") ||
                platform.startsWith("sgh-t559") ||
                platform.startsWith("samsung-gt-s7350i/")) {

                // Listed models have pointer events turned off even when the canvas reports them.
                pointerEvents = false;
                pointerMotionEvents = false;

            }

            // Matches one exact profile: platform "j2me", 2 alpha levels, CLDC-1.1, 240×286 and
            // 65536 colors. Any one difference leaves both flags untouched.
            if (platform.equals("j2me") && alphaLevels == 2 && hasCLDC11 && w == 240 && h == 286 &&
                numColors == 65536) {

                samsungJ2meProfile = true;
                bufferSize = 256;

            }

            if (platform.startsWith("samsung-c3530/") ||
                platform.startsWith("samsung-b3310/")) {

                legacySamsung = true;

            }

            if (w == 320 && h == 186 && numColors == 65536 && alphaLevels == 65536) {

                fastDraw = true;

            }

            // lowMemory makes estimateHeapLimit skip its allocation probe and scale the runtime
            // free memory instead.
            if (w == 128 && h == 144 || w == 176 && h == 204 || w == 220 && h == 160) {

                lowMemory = true;

            }

            if (platform.startsWith("sgh-p310") ||
                userAgentLC.indexOf("x820") >= 0 ||
                userAgentLC.indexOf("sghd830") >= 0) {

                fileConnectionSupported = false;

            }

            // This list forces pointer support on, the opposite of the list above; a model in
            // neither list keeps the canvas values.
            if (platform.startsWith("samsung gt-c3510") ||
                platform.startsWith("samsung gt-b3410") ||
                platform.startsWith("samsung gt-b5722") ||
                platform.startsWith("samsung sgh-d980")) {

                pointerEvents = true;
                pointerMotionEvents = true;

            }

        }


        // Platforms containing sxg75 or ef81 are forced to code 2 after the switch, so they keep
        // the deviceType set earlier but get canvasFallback. They skip the altGraphicsMode and
        // compactScreen rules that other code-2 devices receive.
        if (platform.indexOf("sxg75") < 0 && platform.indexOf("ef81") < 0) {

            if (platformCode == 2) {

                altGraphicsMode = true;

                if (w < 176) {
                    compactScreen = true;
                }

                if (platform.indexOf("el71") < 0 && platform.indexOf("e71") >= 0) {

                }

            }

        } else {

            canvasFallback = true;
            platformCode = 2;

        }


        if (platformCode == 8) {


            if (platform.startsWith("vs", 0)) {

                
            }

        }


        // Code 6 lowers the probe to 79, which is at most 80 blocks or 655,360 bytes.
        // estimateHeapLimit then takes the larger of that and the runtime free memory.
        if (platformCode == 6) {
            keyboardVariant = true;
            fastDraw = true;
            wrapLines = true;
            largeFont = true;

            memoryProbeCount = 79;

        }
        
        
        if (platformCode == 13) {

            // Only a "qwerty" device.keypad property switches code 13 to deviceType 2 with both
            // qwerty flags set.
            if ("qwerty".equals(getProperty("device.keypad"))) {
            	
                deviceType = 2;
                needsKeyRepeat = true;
                qwertyKeypad = true;
                qwertyExtended = true;

            }
            

        }
        
        
        // Reached only when nothing classified the device. Platforms forced to code 2 at the
        // sxg75/ef81 rule are already excluded.
        if (platformCode == -1) {

            if (platform.startsWith("windows ce")) {
                canvasFallback = true;
                keyboardVariant = true;
            }

            if (jblend) {


                // Precedence groups this as (j2me && 320×186) || 240×268 || 320×250, so the "j2me"
                // name is required only for the first size.
                if (platform.equals("j2me") && w == 320 && h == 186 ||
                    w == 240 && h == 268 || w == 320 && h == 250) {

                    // Compare text widths of plain, bold and large bold fonts
                    FontMetrics testA = FontCache.getInstance().getFont(
                        64,
                            0, 8);
                    FontMetrics testB = FontCache.getInstance().getFont(
                        64,
                            1, 8);
                    FontMetrics testC = FontCache.getInstance().getFont(
                        64,
                            1, 16);

                    // Bold no wider than plain and no wider than the large bold size selects the
                    // pixel-cache setup. Bold no wider than plain but wider than the large size
                    // sets lowPrecision. Bold wider than plain changes nothing.
                    if (testB.stringWidth("Abcdefg") <= testA.stringWidth("Abcdefg")) {
                        if (testB.stringWidth("Abcdefg") <= testC.
                            stringWidth("Abcdefg")) {

                            bufferInit = true;
                            // Allocates 6 rows of 2048 bytes, 12,288 bytes in all, each preset to
                            // 0xFF.
                            pixelCache = new byte[6][2048];
                            for (int n = 0; n < 6; n++) {
                                for (int m = 0; m < 2048; m++) {
                                    pixelCache[n][m] = (byte) 0xFF;
                                }
                            }

                        } else {

                            lowPrecision = true;

                        }

                    }

                }

            } else if (platform.equals("j2me")) {

                canvasFallback = true;

            }

            if (platform.equals("jbed")) {

                jbedDevice = true;

            }

            if (platform.equals("jbed-fastdac")) {

                canvasFallback = true;

                bufferSize = 260;

            }

            if (platform.equals("intent jte")) {


            }

            // Matches one exact profile and enables rendererMode 2 together with pointer events.
            if (platform.equals("jbed-fastbcc") && w == 240 && h == 325 &&
                numColors == 65536 && alphaLevels == 256 && hasCLDC11) {

                rendererMode = 2;

                pointerEvents = true;
                pointerMotionEvents = true;

            }

            if (platform.startsWith("zteqtip")) {
                               
                deviceType = 2;
                extendedFeatures = true;
                zteMode = 1;

            } else if (platform.startsWith("vodafone547(cute)/")) {

                zteMode = 1;
                               
            } else if (platform.startsWith("zte-vodafone550(keren)")) {

                zteMode = 1;
                
            }
            
            
            // These models have pointer events disabled. "lg-kc550" also matched the default
            // switch branch, so it ends with screenVariant 0, key repeat on and no pointer.
            if (platform.startsWith("lg-kc510") ||
                platform.startsWith("lg-kc550") ||
                platform.startsWith("lg-kf600") ||
                platform.startsWith("lg-kf780")) {

				pointerEvents = false;
				pointerMotionEvents = false;

            }
            
          
			
			// The vendor/model checks accept either a slash or a dash separator. For example,
			// "lg-ku380/v10" matches through "lg-ku380".
			if (matchesVendor(platform, "lg", "kf700")
					|| matchesVendor(platform, "lg", "u250") 
					|| matchesVendor(platform, "lg", "ku250")
					|| matchesVendor(platform, "lg", "ku380")
					|| userAgentLC.indexOf("lg-ke800") >= 0 
					|| platform.startsWith("sagem-my850c")
					|| platform.startsWith("sagem-mc2007")
					|| userAgentLC.indexOf("sagem-my700x") >= 0
					|| userAgentLC.indexOf("huawei-vf710") >= 0
					|| userAgentLC.indexOf("samsung-sphm520") >= 0
					|| userAgentLC.indexOf("samsung-plsm520") >= 0
					|| userAgentLC.indexOf("sgh-z710") >= 0) {
				
				fileConnectionSupported = false;
				
			}
			
			// Turns pointer events on from a user-agent marker, overriding the canvas report.
			if (userAgentLC.indexOf("t-mobile vairy touch ii/") >= 0)
			{
			
				pointerEvents = true;
				pointerMotionEvents = true;							
				
			}  

        }

        if (hasClass("com.sprintpcs.util.System") ||
            profiles != null && profiles.indexOf("SPRINTPCS-1.0") >= 0) {

        }

      } 
      
    

    /**
     * Builds "vendor/model" and "vendor-model" and reports whether either occurs anywhere in the
     * platform string. For example, vendor "lg" and model "u250" find "lg-u250" but not "lgu250".
     */
    static boolean matchesVendor(String platform, String vendor, String model) {
        
        return platform.indexOf(vendor + "/" + model) >= 0 || platform.indexOf(vendor + "-" + model) >= 0;
        
    }

    /**
     * Compares the text from the first '/' onward in both strings, character by character rather
     * than numerically. It returns 0 when either string is null or lacks '/', which cannot be told
     * apart from equal; the one caller always passes a platform containing '/'.
     */
    static int compareVersionSuffix(String platform, String target) {
        
    	if (platform == null || target == null) { return 0; }

    	if (platform.indexOf('/') >= 0 && target.indexOf('/') >= 0) {
    		
    		return platform.substring(platform.indexOf('/')).compareTo(target.substring(target.indexOf('/')));
    	
        }
        
        return 0;
        
    }

    /**
     * Collects garbage, then measures how much free memory drops while a 100×100 image is created.
     */
    static void probeFreeMemory() {
        System.gc();
        long then = Runtime.getRuntime().freeMemory();
        Image image = Image.createImage(100, 100);

        long drop = then - Runtime.getRuntime().freeMemory();

        
        // A negative drop means the heap grew or was collected during the measurement, so no
        // conclusion is drawn and every flag keeps its old value.
        if (drop < 0) {
            return;
        }
        // A drop under 1000 bytes is treated as unusable memory reporting: memoryOk becomes false
        // and AppServices.memoryStatus becomes 2.
        if (drop < 1000) {

            memoryOk = false;
            AppServices.memoryStatus = 2;

            

            return;
        }
        memoryOk = true;
        // Converts the drop to tens of kilobytes and keeps only 1 to 4. For example, 40,000 bytes
        // (4 bytes per pixel) gives 4 and 20,000 gives 2. 60,000 gives 6 and 5,000 gives 0, and
        // both leave memoryLevel unchanged.
        int level = (int) (drop / 10000);

        if (level > 0 && level <= 4) {
            memoryLevel = level;

        }
    }

    static void estimateHeapLimit() {



        System.gc();

        if (lowMemory) {

            // Low-memory devices skip probing and scale the reported free memory by 10/8, so
            // 800,000 free bytes become 1,000,000.
            freeMemory = Runtime.getRuntime().freeMemory() * 10 / 8;

        } else {


            // On compact screens an earlier positive estimate is kept, so repeated calls probe the
            // heap only once.
            if (compactScreen && freeMemory > 0) {

                return;

            } else {

                Vector pointers = new Vector(memoryProbeCount);


                // Each probe block is 8192 bytes.
                int packetSize = 32 * 256;
                int totalAlloc = 0;
                try {
                    System.gc();


                    // Allocate fixed-size blocks until the limit or out of memory
                    while (pointers.size() <= memoryProbeCount) {
                        // Allocation stops either at memoryProbeCount + 1 blocks or when an
                        // OutOfMemoryError escapes. The catch block swallows that error, and
                        // totalAlloc keeps the number of blocks that succeeded.
                        pointers.addElement(new byte[packetSize]);
                        totalAlloc++;


                    }

                } catch (Throwable th) {




                } finally {

                    // Dropping the vector and collecting garbage releases the probe blocks before
                    // the estimate is used.
                    pointers = null;

                    System.gc();

                }



                // The estimate is the successfully allocated bytes plus 4. For example, 200 blocks
                // give 1,638,404.
                freeMemory = ( (totalAlloc * packetSize) + 4);


                if (platformCode == 6) {
                    freeMemory = Math.max(freeMemory,
                                          Runtime.getRuntime().freeMemory());
                }
            }

        }

        // Applies to code-0 devices still probing with at least 256 blocks, and only below
        // 2,097,152 bytes. The 200-block example sets lowMemoryHeap, while a full 385-block probe
        // does not. The rule also applies after the lowMemory branch.
        if (platformCode == 0 &&
            memoryProbeCount >= 256 && freeMemory < 2 * 1024 * 1024) {
            lowMemoryHeap = true;
        }

    }

}
