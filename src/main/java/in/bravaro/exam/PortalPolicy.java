/*
 * Pure string and URL checks that return false, or 0 for timer, whenever parsing fails. trusted is
 * the base rule, and portalHeader, authPage and releaseUrl add path conditions on top of it.
 */
package in.bravaro.exam;

import java.net.URI;

/** Pure portal policy decisions. */
final class PortalPolicy {
    static boolean syncSessionCookie(String path,String action) {
        // Net uses this to sync cookies only after the resume action.
        return "/mobile-v238/api.php".equals(path)&&"resume".equals(action);
    }

    static boolean portalHeader(String value) {
        try {
            if(!trusted(value))return false;
            String path=new URI(value).getPath();return path!=null&&(path.startsWith("/student/")||
                    path.startsWith("/competitive/")||path.startsWith("/mobile-v238/"));
        } catch(Exception e) {return false;}
    }

    static boolean authPage(String value) {
        try {return trusted(value)&&"/student-login.php".equals(new URI(value).getPath());}
        catch(Exception e) {return false;}
    }

    static boolean trusted(String value) {
        try {
            URI u=new URI(value);
            // Host comparison is exact, so uppercase or subdomain hosts fail; an explicit :443 is
            // accepted.
            return "https".equals(u.getScheme())&&"portal.example".equals(u.getHost())&&
                    (u.getPort()==-1||u.getPort()==443)&&u.getRawUserInfo()==null;
        } catch(Exception ignored) {return false;}
    }

    /** Only APK download paths on the trusted portal, without query or fragment. */
    static boolean releaseUrl(String value) {
        try {
            // The file name must carry a version of one to nine digits; any query or fragment
            // rejects the URL.
            return trusted(value)&&new URI(value).getRawPath().matches("/downloads/Northbrook-Student-V[0-9]{1,9}\\.apk")&&
                    new URI(value).getRawQuery()==null&&new URI(value).getRawFragment()==null;
        } catch(Exception e) {return false;}
    }

    /** Fee checkout may leave the portal for the Cashfree domain, but only over plain HTTPS. */
    static boolean feeCheckout(String value){
        // Subdomains match only through the ".domain" suffix, so a host that merely ends in the
        // same letters is rejected.
        try{URI u=new URI(value);String host=u.getHost();return "https".equals(u.getScheme())&&
                u.getRawUserInfo()==null&&(u.getPort()==-1||u.getPort()==443)&&host!=null&&
                (host.equals("cashfree.com")||host.endsWith(".cashfree.com"));}
        catch(Exception e){return false;}
    }

    /**
     * Converts "m:ss" or "h:mm:ss" to seconds capped at 21600, e.g. "1:05:30" is 3930 and
     * "7:00:00" is capped to 21600. The leading part may reach 999, so "90:00" is 5400, while
     * later parts above 59 give 0.
     */
    static int timer(String value){
        try{
            String[] p=value.trim().split(":");long total=0;
            if(p.length<2||p.length>3)return 0;
            for(int i=0;i<p.length;i++){
                if(!p[i].matches("[0-9]{1,3}"))return 0;
                int part=Integer.parseInt(p[i]);if(i>0&&part>59)return 0;
                total=total*60+part;
            }
            return (int)Math.max(0,Math.min(total,21600));
        }catch(Exception e){return 0;}
    }
}
