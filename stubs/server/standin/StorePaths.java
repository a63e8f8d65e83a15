package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The store: its items as XML (xml_store.asp, from data/store.txt) with what store_purchase.asp
 * was told about each account's purchases, the item pictures, the upgrade-code report and the
 * unlocker's price (paypal_country.asp). Nothing here makes an item paid: only a request to
 * store_purchase.asp with Paid=1 records one, as the app sends when the billing service reports
 * a purchase.
 */
final class StorePaths implements StandIn.Area {

    private final State state = StandIn.STATE;
    private final Path data = Paths.get(System.getProperty("standin.data", "stubs/server/data"));
    private final List<String[]> items = new ArrayList<>();

    @Override
    public void register(StandIn r) {
        try {
            items.addAll(State.rows(data.resolve("store.txt"), 12));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        r.on("/android/xml_store.asp", this::store);
        r.on("/android/store_purchase.asp", this::purchase);
        r.on("/scripts/upgrade_code.asp", this::upgradeCode);
        r.on("/android/paypal_country.asp", req -> Reply.text(200, String.join("\r\n", lines("paypal_country.txt")) + "\r\n"));
        for (String[] item : items) {
            r.on("s3.amazonaws.com", "/example-store/" + item[0] + ".jpg", req -> picture(item));
        }
    }

    /**
     * App, SportID, AcademyID, PurchaseAccount: the items of that app and sport, for every academy
     * or that one, each with the account's PurchasedFlag (0 for account "0" or an unknown one).
     */
    private Reply store(Req req) {
        State.Account account = state.byId(req.param("PurchaseAccount"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Store>\r\n");
        for (String[] f : items) {
            if (!(f[1].equals("*") || f[1].equals(req.param("App"))) || !f[2].equals(req.param("SportID"))
                    || !(f[3].equals("0") || f[3].equals(req.param("AcademyID")))) continue;
            xml.append("<StoreRecord>");
            String[] names = {"StoreID", null, "SportID", "AcademyID", "ItemType", "Title", "Description", "Date",
                    "Price", "AndroidProductID", "ProductURL", "PackStoreIDs"};
            for (int i = 0; i < names.length; i++) {
                if (names[i] != null) xml.append(element(names[i], f[i]));
                if (i == 8) xml.append(element("PurchasedFlag", String.valueOf(account == null ? 0 : state.purchaseFlag(account.isaId, f[0]))));
            }
            xml.append("</StoreRecord>\r\n");
        }
        return new Reply(200, "text/xml; charset=utf-8", xml.append("</Store>\r\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** PurchaseAccount, StoreID, and Paid=1 (bought), Delete=1 (cancelled) or neither (requested). */
    private Reply purchase(Req req) {
        State.Account account = state.byId(req.param("PurchaseAccount"));
        String storeId = req.param("StoreID");
        if (account == null || items.stream().noneMatch(f -> f[0].equals(storeId))) {
            return Reply.text(404, "Unknown PurchaseAccount or StoreID");
        }
        int flag = req.param("Delete").equals("1") ? 0 : req.param("Paid").equals("1") ? 1 : 2;
        state.setPurchaseFlag(account.isaId, storeId, flag);
        return Reply.lines("PurchasedFlag", String.valueOf(flag));
    }

    /** p (product), t (purchase token), AccountID, OS: the report of an upgrade bought in the app, kept as sent. */
    private Reply upgradeCode(Req req) {
        if (state.byId(req.param("AccountID")) == null || req.param("t").isEmpty()) {
            return Reply.lines("Saved", "0");
        }
        state.addUpgradeCode(req.param("AccountID"), req.param("p"), req.param("t"), req.param("OS"));
        return Reply.lines("Saved", "1");
    }

    /** A small JPEG in the colour of the item's type. */
    private static Reply picture(String[] item) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int type = Integer.parseInt(item[4]);
        g.setColor(new Color[] {new Color(0xD4A017), new Color(0x2E6FD8), new Color(0x2E9E44), new Color(0x808080)}[type + 1]);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return new Reply(200, "image/jpeg", out.toByteArray());
    }

    private List<String> lines(String file) throws IOException {
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) out.add(line);
        }
        return out;
    }

    private static String element(String name, String value) {
        String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }
}
