/*
 * Stand-in for the app's server (stubs/), used by the tests and the start command: the data side.
 * It reads the service configuration and the forms from the class path (stubserver/*), keeps each
 * account's forms in memory and builds the XML the app parses from that state: the service list,
 * the box list, the notification counts. Plain JDK only.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Store {
    static final String NS = "http://www.zenrivo.com/OPPC/XMLForms";
    private static final Pattern SHEET_TITLE = Pattern.compile("<sheet\\b[^>]*?\\stitle=\"([^\"]*)\"");

    /** One service of services.xml. */
    static final class Svc {
        String id, title, xuclass, icon, color, folder, folderTitle;
        boolean fsc, messages, preload;
        final List<String[]> boxes = new ArrayList<>(); // {id, type or null, title, initial form ids, map}
        final Map<String, String> addresses = new LinkedHashMap<>(); // form id -> <address .../>
    }

    /** One stored form of one account. */
    static final class Form {
        String id, originalId, box, home, xml;
        boolean template, read, quick;

        String type() {
            return template ? "template" : "sent".equals(box) ? "readonly" : "standard";
        }
    }

    /** A server request for an upload, listed in the box list until it is fulfilled. */
    static final class Query {
        final String resourceId, sendType;

        Query(String resourceId, String sendType) {
            this.resourceId = resourceId;
            this.sendType = sendType;
        }
    }

    final Map<String, Svc> services = new LinkedHashMap<>();
    final Map<String, String> brand = new HashMap<>();
    final byte[] brandXml;

    Store() throws Exception {
        brandXml = read("brand.xml");
        NodeList config = parse(brandXml).getElementsByTagName("CONFIGURATION").item(0).getChildNodes();
        for (int i = 0; i < config.getLength(); i++) {
            if (config.item(i) instanceof Element) {
                brand.put(config.item(i).getNodeName(), config.item(i).getTextContent().trim());
            }
        }
        NodeList folders = parse(read("services.xml")).getElementsByTagName("folder");
        for (int f = 0; f < folders.getLength(); f++) {
            Element folder = (Element) folders.item(f);
            NodeList list = folder.getElementsByTagName("service");
            for (int s = 0; s < list.getLength(); s++) {
                Element e = (Element) list.item(s);
                Svc svc = new Svc();
                svc.id = e.getAttribute("id");
                svc.title = e.getAttribute("title");
                svc.xuclass = e.getAttribute("xuclass");
                svc.icon = e.getAttribute("icon");
                svc.color = e.getAttribute("color");
                svc.fsc = "true".equals(e.getAttribute("fsc"));
                svc.messages = "true".equals(e.getAttribute("messages"));
                svc.preload = "true".equals(e.getAttribute("preload"));
                svc.folder = folder.getAttribute("id");
                svc.folderTitle = folder.getAttribute("title");
                NodeList boxes = e.getElementsByTagName("box");
                for (int b = 0; b < boxes.getLength(); b++) {
                    Element box = (Element) boxes.item(b);
                    svc.boxes.add(new String[]{box.getAttribute("id"), box.hasAttribute("type") ? box.getAttribute("type") : null,
                            box.getAttribute("title"), box.getAttribute("forms"), box.getAttribute("map")});
                    NodeList addresses = box.getElementsByTagName("address");
                    for (int a = 0; a < addresses.getLength(); a++) {
                        Element address = (Element) addresses.item(a);
                        StringBuilder tag = new StringBuilder("<address");
                        for (String name : new String[]{"street", "postcode", "city", "lat", "lon"}) {
                            tag.append(' ').append(name).append("=\"").append(esc(address.getAttribute(name))).append('"');
                        }
                        svc.addresses.put(StubServer.formId(address.getAttribute("form")), tag.append("/>").toString());
                    }
                }
                services.put(svc.id, svc);
            }
        }
    }

    static byte[] read(String name) throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("/stubserver/" + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The forms a new account starts with, per service id. */
    Map<String, List<Form>> initialForms() throws IOException {
        Map<String, List<Form>> result = new LinkedHashMap<>();
        for (Svc svc : services.values()) {
            List<Form> forms = new ArrayList<>();
            for (String[] box : svc.boxes) {
                for (String id : box[3].split(" ")) {
                    if (!id.isEmpty()) {
                        Form form = new Form();
                        form.id = form.originalId = StubServer.formId(id);
                        form.box = form.home = box[0];
                        form.template = "template".equals(box[1]);
                        form.xml = new String(read("forms/" + id + ".xml"), StandardCharsets.UTF_8)
                                .replaceAll("(\\s(?:id|originalId)=\")" + id + "\"", "$1" + form.id + "\"");
                        forms.add(form);
                    }
                }
            }
            result.put(svc.id, forms);
        }
        return result;
    }

    static String title(Form form) {
        Matcher m = SHEET_TITLE.matcher(form.xml);
        return m.find() ? m.group(1) : form.id;
    }

    /** The id of the first box of the given type, else the first box. */
    static String boxOfType(Svc svc, String type) {
        for (String[] box : svc.boxes) {
            if (type.equals(box[1]) || type.equals(box[0])) {
                return box[0];
            }
        }
        return null;
    }

    String boxlist(Svc svc, List<Form> forms, List<Query> queries) {
        StringBuilder xml = new StringBuilder("<boxlist xmlns=\"" + NS + "\" serviceTitle=\"" + esc(svc.title) + "\">\n <section>\n");
        for (String[] box : svc.boxes) {
            int count = 0;
            StringBuilder heads = new StringBuilder();
            for (Form form : forms) {
                if (form.box.equals(box[0])) {
                    count++;
                    heads.append("   <formhead id=\"").append(esc(form.id)).append("\" originalId=\"").append(esc(form.originalId))
                            .append("\" type=\"").append(form.type()).append("\" title=\"").append(title(form)).append('"')
                            .append(svc.messages ? " readconfirm=\"" + !form.read + "\"" : "")
                            .append(svc.addresses.containsKey(form.id) ? ">" + svc.addresses.get(form.id) + "</formhead>\n" : "/>\n");
                }
            }
            xml.append("  <box boxid=\"").append(esc(box[0])).append('"').append(box[1] == null ? "" : " type=\"" + box[1] + "\"")
                    .append("true".equals(box[4]) ? " mapSetting=\"map\"" : "")
                    .append(" title=\"").append(esc(box[2])).append("\" subtitle=\"").append(count).append("\">\n")
                    .append(heads).append("  </box>\n");
        }
        xml.append(" </section>\n");
        for (Query q : queries) {
            xml.append(" <query resourceId=\"").append(esc(q.resourceId)).append("\" sendType=\"").append(esc(q.sendType)).append("\"/>\n");
        }
        return xml.append("</boxlist>\n").toString();
    }

    /** The service list; without an account only the head (the links the start screens need). */
    String serviceList(String base, String fullName, Map<String, String> fscStatus, boolean withServices) {
        StringBuilder xml = new StringBuilder("<asx:abap xmlns:asx=\"http://www.sap.com/abapxml\" version=\"1.0\"><asx:values>\n<HEAD>");
        if (fullName != null) {
            xml.append("<USER_FULLNAME>").append(esc(fullName)).append("</USER_FULLNAME>");
        }
        String doc = esc(base + "/doc/info.pdf");
        xml.append("<TERMS_URL>").append(doc).append("</TERMS_URL><PRIVACY_URL>").append(doc).append("</PRIVACY_URL><IMPRINT_URL>")
                .append(doc).append("</IMPRINT_URL></HEAD>\n<FOLDERS>\n");
        String folder = null;
        for (Svc svc : withServices ? services.values() : new ArrayList<Svc>()) {
            if (!svc.folder.equals(folder)) {
                xml.append(folder == null ? "" : "</item>\n").append("<item><XFSRVGRP>").append(esc(svc.folder)).append("</XFSRVGRP><GRPTITLE>")
                        .append(esc(svc.folderTitle)).append("</GRPTITLE>\n");
                folder = svc.folder;
            }
            xml.append(" <item><SERVICEID>").append(esc(svc.id)).append("</SERVICEID><TITLE>").append(esc(svc.title))
                    .append("</TITLE><SERVICE>/customer/api5/svc/").append(esc(svc.id)).append("</SERVICE><XUCLASS>").append(esc(svc.xuclass))
                    .append("</XUCLASS><ICON>").append(esc(svc.icon)).append("</ICON><ICON_BG_COLOR>").append(esc(svc.color)).append("</ICON_BG_COLOR>");
            if (svc.fsc) {
                xml.append("<FSCSTATUS>").append(fscStatus.getOrDefault(svc.xuclass, "needed")).append("</FSCSTATUS>");
            }
            if (svc.preload) {
                xml.append("<PRELOAD_CONTENT>true</PRELOAD_CONTENT>");
            }
            if (svc.messages) {
                xml.append("<NOTIF_SINGULAR>neue Nachricht</NOTIF_SINGULAR><NOTIF_PLURAL>neue Nachrichten</NOTIF_PLURAL>");
            }
            xml.append("</item>\n");
        }
        return xml.append(folder == null ? "" : "</item>\n").append("</FOLDERS>\n</asx:values></asx:abap>\n").toString();
    }

    /** Unread forms of each message service (hidden boxes left out). */
    String notifications(Map<String, List<Form>> forms) {
        StringBuilder xml = new StringBuilder("<updates xmlns=\"" + NS + "\">\n");
        for (Svc svc : services.values()) {
            if (svc.messages) {
                int unread = 0;
                for (Form form : forms.get(svc.id)) {
                    if (!form.read && !"hidden".equals(typeOfBox(svc, form.box))) {
                        unread++;
                    }
                }
                xml.append(" <service id=\"").append(esc(svc.id)).append("\" count=\"").append(unread).append("\"/>\n");
            }
        }
        return xml.append("</updates>\n").toString();
    }

    private static String typeOfBox(Svc svc, String boxId) {
        for (String[] box : svc.boxes) {
            if (box[0].equals(boxId)) {
                return box[1];
            }
        }
        return null;
    }
}
