package stubs.server;

import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's HTTP server: the user's profile and settings. getUpdateUserinfo stores
 * the profile form and answers the whole user with its token; getGetFollower names the user with
 * a phone number. At start it puts two files into the table "uploads": the share picture
 * (share_pic.png) and the newest release package that getUpdateVersion's androidDownload names.
 */
public class ProfileEndpoints {

    private static final String[] TEXT_FIELDS = {"initialWeigth", "targetWeight", "intialFatRatio",
            "targetFatRatio", "cmCode", "email"};

    public static void register(final NuskinServer server) {
        JSONObject version = server.getSeed().getJSONObject("version");
        addFile(server.getStore(), "share_pic.png", "image/png", sharePicture());
        addFile(server.getStore(), version.getString("androidDownload"),
                "application/vnd.android.package-archive", releasePackage(version.getString("newestVersion")));

        server.add("getUpdateUserinfo", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                JSONObject user = request.user();
                Store store = request.getStore();
                String id = user.getString("id");
                String username = request.requireParam("username").trim();
                String tall = request.requireParam("tall").trim();
                if (!tall.matches("\\d{1,3}")) {
                    throw ApiException.failed("Please enter the height in whole centimetres");
                }
                int sex = request.intParam("sex", 1);
                if (sex != 0 && sex != 1) {
                    throw ApiException.failed("Unknown sex: " + sex);
                }
                String birthday = request.requireParam("birthday");
                if (!birthday.matches("-?\\d+") || Long.parseLong(birthday) > System.currentTimeMillis()) {
                    throw ApiException.failed("The birthday cannot be in the future");
                }
                String email = request.param("email");
                JSONObject owner = email == null ? null : AccountEndpoints.findAccount(store, email);
                if (owner != null && !id.equals(owner.getString("id"))) {
                    throw ApiException.failed("This e-mail is already used by another account");
                }
                String followerPhone = request.param("followerPhone");
                JSONObject follower = followerPhone == null ? null : store.find("users", "phone", followerPhone);
                if (followerPhone != null && follower == null) {
                    throw ApiException.failed("No user with the phone number " + followerPhone + " is registered");
                }
                String headPic = request.param("headPic");
                if (headPic != null) {
                    String name = headPic.substring(headPic.lastIndexOf('/') + 1);
                    JSONObject upload = store.find("uploads", "name", name);
                    if (upload == null || !id.equals(upload.getString("userId"))) {
                        throw ApiException.failed("The picture " + name + " has not been uploaded");
                    }
                    user.put("headPic", name);
                }
                user.put("username", username);
                user.put("tall", tall);
                user.put("sex", String.valueOf(sex));
                user.put("birthday", Long.parseLong(birthday));
                if (request.param("useProdDate") != null) {
                    user.put("useProdDate", Long.parseLong(request.param("useProdDate")));
                }
                for (String field : TEXT_FIELDS) {
                    String value = request.param(field);
                    user.put(field, value == null ? "" : value.trim());
                }
                user.put("followerPhone", followerPhone == null ? "" : followerPhone);
                user.put("follower", follower == null ? "" : follower.getString("username"));
                NuskinServer.log("user " + id + " updated the profile");
                JSONObject maker = AccountEndpoints.userMaker(request, user, request.getToken());
                JSONObject info = maker.getJSONObject("userinfo");
                info.put("friends", maker.get("friends"));
                info.put("unReadFriendsApply", maker.get("unReadFriendsApply"));
                return info;
            }
        });
        server.add("getGetFollower", new Endpoint() {
            @Override
            public Object handle(Request request) throws ApiException {
                request.user();
                String phone = request.requireParam("phone");
                JSONObject follower = request.getStore().find("users", "phone", phone);
                if (follower == null) {
                    throw ApiException.failed("No user with the phone number " + phone + " is registered");
                }
                return follower.getString("username");
            }
        });
    }

    private static void addFile(Store store, String name, String type, byte[] bytes) {
        JSONObject file = new JSONObject(true);
        file.put("name", name);
        file.put("type", type);
        file.put("bytes", bytes);
        store.insert("uploads", file);
    }

    /** The picture shared with a link: a green square with a white ring. */
    private static byte[] sharePicture() {
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x3c, 0xb3, 0x71));
        g.fillRect(0, 0, 240, 240);
        g.setColor(Color.WHITE);
        g.fillOval(40, 40, 160, 160);
        g.setColor(new Color(0x3c, 0xb3, 0x71));
        g.fillOval(70, 70, 100, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The release package of the newest version: an archive whose manifest names that version. */
    private static byte[] releasePackage(String versionName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\nVersion-Name: " + versionName + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
