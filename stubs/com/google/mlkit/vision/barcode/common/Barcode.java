// Stand-in for ML Kit's Barcode: one code that ZXing found, with ML Kit's value types and formats, its raw and
// display value, its bounding box and the url/wifi/email/phone/contact parts (ZXing's result parser reads them).
package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Barcode {
    /**
     * FORMAT_ALL_FORMATS is 0 in this stub, unlike ML Kit, where it is 0xFFFF. A 0 mask makes the
     * scanner leave ZXing's formats unrestricted. The other format and type values match ML Kit's.
     */
    public static final int FORMAT_ALL_FORMATS = 0, FORMAT_CODE_128 = 1, FORMAT_CODE_39 = 2, FORMAT_CODE_93 = 4,
        FORMAT_CODABAR = 8, FORMAT_DATA_MATRIX = 16, FORMAT_EAN_13 = 32, FORMAT_EAN_8 = 64, FORMAT_ITF = 128,
        FORMAT_QR_CODE = 256, FORMAT_UPC_A = 512, FORMAT_UPC_E = 1024, FORMAT_PDF417 = 2048, FORMAT_AZTEC = 4096;
    public static final int TYPE_UNKNOWN = 0, TYPE_CONTACT_INFO = 1, TYPE_EMAIL = 2, TYPE_ISBN = 3, TYPE_PHONE = 4,
        TYPE_PRODUCT = 5, TYPE_SMS = 6, TYPE_TEXT = 7, TYPE_URL = 8, TYPE_WIFI = 9, TYPE_GEO = 10,
        TYPE_CALENDAR_EVENT = 11, TYPE_DRIVER_LICENSE = 12;

    private final String rawValue;
    private final Rect boundingBox;
    private int valueType = TYPE_UNKNOWN;
    private UrlBookmark url;
    private WiFi wifi;
    private Email email;
    private Phone phone;
    private ContactInfo contactInfo;

    public Barcode(Result r) {
        rawValue = r.getText();
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE, ri = -1, b = -1;
        for (ResultPoint p : r.getResultPoints()) {
            if (p == null) continue;
            l = Math.min(l, p.getX()); t = Math.min(t, p.getY()); ri = Math.max(ri, p.getX()); b = Math.max(b, p.getY());
        }
        boundingBox = ri < 0 ? null : new Rect((int) l, (int) t, (int) ri, (int) b);
        ParsedResult p = ResultParser.parseResult(r);
        switch (p.getType()) {
            case URI: valueType = TYPE_URL; url = new UrlBookmark(((URIParsedResult) p).getTitle(), ((URIParsedResult) p).getURI()); break;
            case WIFI:
                WifiParsedResult w = (WifiParsedResult) p;
                valueType = TYPE_WIFI;
                wifi = new WiFi(w.getSsid(), w.getPassword(), "WEP".equals(w.getNetworkEncryption()) ? WiFi.TYPE_WEP : w.getPassword() == null || w.getPassword().isEmpty() ? WiFi.TYPE_OPEN : WiFi.TYPE_WPA);
                break;
            case EMAIL_ADDRESS:
                EmailAddressParsedResult e = (EmailAddressParsedResult) p;
                valueType = TYPE_EMAIL;
                email = new Email(e.getTos() == null || e.getTos().length == 0 ? null : e.getTos()[0], e.getSubject(), e.getBody());
                break;
            case TEL: valueType = TYPE_PHONE; phone = new Phone(((TelParsedResult) p).getNumber()); break;
            case ADDRESSBOOK:
                AddressBookParsedResult a = (AddressBookParsedResult) p;
                valueType = TYPE_CONTACT_INFO;
                contactInfo = new ContactInfo(list(a.getAddresses()), emails(a.getEmails()), new PersonName(a.getNames() == null ? null : a.getNames()[0]), a.getOrg(), a.getTitle(), list(a.getURLs()));
                break;
            // For product, ISBN, SMS, calendar, geo and text codes, only the type is set. No SMS,
            // geo point or calendar event object is kept, unlike ML Kit, which offers them.
            case PRODUCT: valueType = TYPE_PRODUCT; break;
            case ISBN: valueType = TYPE_ISBN; break;
            case SMS: valueType = TYPE_SMS; break;
            case CALENDAR: valueType = TYPE_CALENDAR_EVENT; break;
            case GEO: valueType = TYPE_GEO; break;
            case TEXT: valueType = TYPE_TEXT; break;
            default: break;
        }
    }

    private static List<String> list(String[] a) { return a == null ? new ArrayList<>() : Arrays.asList(a); }
    private static List<Email> emails(String[] a) {
        List<Email> l = new ArrayList<>();
        for (String s : list(a)) l.add(new Email(s, null, null));
        return l;
    }

    public int getValueType() { return valueType; }
    public String getRawValue() { return rawValue; }
    /**
     * Always the raw value here, whereas ML Kit's display value may be formatted for its type.
     */
    public String getDisplayValue() { return rawValue; }
    public Rect getBoundingBox() { return boundingBox; }
    public UrlBookmark getUrl() { return url; }
    public WiFi getWifi() { return wifi; }
    public Email getEmail() { return email; }
    public Phone getPhone() { return phone; }
    public ContactInfo getContactInfo() { return contactInfo; }

    public static class UrlBookmark {
        private final String title, url;
        UrlBookmark(String title, String url) { this.title = title; this.url = url; }
        public String getTitle() { return title; }
        public String getUrl() { return url; }
    }

    public static class WiFi {
        public static final int TYPE_OPEN = 1, TYPE_WPA = 2, TYPE_WEP = 3;
        private final String ssid, password;
        private final int encryptionType;
        WiFi(String ssid, String password, int encryptionType) { this.ssid = ssid; this.password = password; this.encryptionType = encryptionType; }
        public String getSsid() { return ssid; }
        public String getPassword() { return password; }
        public int getEncryptionType() { return encryptionType; }
    }

    public static class Email {
        private final String address, subject, body;
        Email(String address, String subject, String body) { this.address = address; this.subject = subject; this.body = body; }
        public String getAddress() { return address; }
        public String getSubject() { return subject; }
        public String getBody() { return body; }
        @Override public String toString() { return address; }
    }

    public static class Phone {
        private final String number;
        Phone(String number) { this.number = number; }
        public String getNumber() { return number; }
    }

    public static class PersonName {
        private final String formattedName;
        PersonName(String formattedName) { this.formattedName = formattedName; }
        public String getFormattedName() { return formattedName; }
    }

    public static class ContactInfo {
        private final List<String> addresses, urls;
        private final List<Email> emails;
        private final PersonName name;
        private final String organization, title;
        ContactInfo(List<String> addresses, List<Email> emails, PersonName name, String organization, String title, List<String> urls) {
            this.addresses = addresses; this.emails = emails; this.name = name; this.organization = organization; this.title = title; this.urls = urls;
        }
        public List<String> getAddresses() { return addresses; }
        public List<Email> getEmails() { return emails; }
        public PersonName getName() { return name; }
        public String getOrganization() { return organization; }
        public String getTitle() { return title; }
        public List<String> getUrls() { return urls; }
    }
}
