import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// 客户端主类：组装请求参数并解析服务器应答
public final class BillboardClient {
    private final Billboard listener;		// 回调
    private final HttpRequest httpRequest;	// 处理网络请求 信息查询
    private final String baseUrl;	// 内容服务器地址
    public String userId;	// 唯一标识 用户id
    private String deviceId;
    private boolean firstRun;
    private long initTime;//首次使用时间点
    public long localTime; //客户端当前信息时间点
    private int[] recentRequestIds;	// 最近处理过的请求编号，用于忽略重复应答
    private int recentIdx;

    BillboardClient(Billboard callback) {
        listener = callback;
        recentRequestIds = new int[5];
        String encoding = ((MIDlet) listener).getAppProperty("app-encoding");	//编码
        String userAgent = ((MIDlet) listener).getAppProperty("app-UserAgent");	//UA信息
        // 加载本地状态，失败则视为首次运行
        firstRun = !loadState();
        if (firstRun) {
            userId = generateId();
            deviceId = null;
        }
        //最大应答长度
        String contentLimit = ((MIDlet) listener).getAppProperty("Mserver-Max-Response-Size");
        int maxSize;
        if (contentLimit == null || contentLimit.equals("")) {
            maxSize = 9000;
        } else {
            maxSize = Integer.parseInt(contentLimit);
        }
        httpRequest = new HttpRequest(callback, userAgent, userId, encoding, maxSize, this);
        baseUrl = ((MIDlet) listener).getAppProperty("app-content-URL");		//请求地址
    }

    // 剩余有效时间（7天期限）
    public final long remainingTime() {
        return 604800000L - (localTime - initTime);
    }

    // 生成唯一标识
    public final String generateId() {
        String prefix = "BBPRELOAD";
        long timePart = System.currentTimeMillis();
        Random rand = new Random(System.currentTimeMillis());
        return prefix + timePart + "" + Math.abs(rand.nextLong());
    }

    // 加载本地状态
    public final boolean loadState() {
        try {
            RecordStore rs = RecordStore.openRecordStore("firm_eri-w810", false);
            byte[] userIdData = rs.getRecord(1);
            if (userIdData != null) {
                userId = new String(userIdData);
            }
            byte[] initTimeData = rs.getRecord(2);
            if (initTimeData != null) {
                initTime = Long.parseLong(new String(initTimeData));
            }
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            clearState();
            return false;
        }
    }

    // 保存状态到本地
    public final void saveState(String userId, String initTimeStr) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("firm_eri-w810", true);
        } catch (Exception ignored) {}
        try {
            rs.addRecord(this.userId.getBytes(), 0, this.userId.length());
            rs.addRecord(initTimeStr.getBytes(), 0, initTimeStr.length());
            rs.closeRecordStore();
        } catch (Exception ignored) {}
    }

    // 清除状态
    public final void clearState() {
        try {
            RecordStore.deleteRecordStore("firm_eri-w810");
        } catch (Exception ignored) {}
        userId = "";
        initTime = 0L;
    }

    // 显示消息
    public final void showMessage(String msg, int type) {
        listener.showDialog(msg);
    }

    // 1. 发送DRM请求
    public final void sendDrmRequest() {
        String url = ((MIDlet) listener).getAppProperty("app-DRM-URL");
        httpRequest.addParam("version", ((MIDlet) listener).getAppProperty("app-buildVersion"));
        httpRequest.addParam("U", userId);
        httpRequest.addParam("SU", deviceId);
        httpRequest.addParam("C", ((MIDlet) listener).getAppProperty("Mserver-Carrier-Id"));
        httpRequest.addParam("A", ((MIDlet) listener).getAppProperty("Mserver-Product-Id"));
        httpRequest.send(url, 1);
    }

    // 2. 发送带跟踪的DRM请求
    public final void sendTrackedRequest() {
        String url = ((MIDlet) listener).getAppProperty("app-DRM-URL");
        httpRequest.addParam("version", ((MIDlet) listener).getAppProperty("app-buildVersion"));
        httpRequest.addParam("U", userId);
        httpRequest.addParam("SU", deviceId);
        httpRequest.addParam("C", ((MIDlet) listener).getAppProperty("Mserver-Carrier-Id"));
        httpRequest.addParam("A", ((MIDlet) listener).getAppProperty("Mserver-Product-Id"));
        httpRequest.addParam("Q", "Dc");
        httpRequest.addParam("cbp", "" + System.currentTimeMillis());
        httpRequest.send(url, 24);
    }

    // 3. 请求图表集合
    public final void requestChartCollection() {
        httpRequest.addParam("type", "1");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", "Charts");
        httpRequest.send(baseUrl + "/collection.do", 2);
    }

    // 4. 请求单个图表
    public final void requestChart(String from, int offset) {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", from);
        httpRequest.addParam("id", "" + offset);
        httpRequest.send(baseUrl + "/chart.do", 3);
    }

    // 5. 请求预览
    public final void requestPreview(String from, int offset) {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", from);
        httpRequest.addParam("id", "" + offset);
        httpRequest.send(baseUrl + "/preview.do", 4);
    }

    // 6. 请求艺术家
    public final void requestArtist(String from, int offset) {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", from);
        httpRequest.addParam("id", "" + offset);
        httpRequest.send(baseUrl + "/artist.do", 5);
    }

    // 7. 请求集合类型6
    public final void requestCollectionType6(String type, int offset) {
        httpRequest.addParam("type", "6");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", type);
        httpRequest.addParam("id", "" + offset);
        httpRequest.send(baseUrl + "/collection.do", 6);
    }

    // 8. 请求集合类型2
    public final void requestCollectionType2(String type, int offset) {
        httpRequest.addParam("type", "2");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", type);
        httpRequest.addParam("id", "" + offset);
        httpRequest.send(baseUrl + "/collection.do", 7);
    }

    // 9. 请求集合类型12
    public final void requestCollectionType12(String type, int offset) {
        httpRequest.addParam("type", "12");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", type);
        httpRequest.addParam("id", "" + offset);
        httpRequest.send(baseUrl + "/collection.do", 8);
    }

    // 10. 请求新闻
    public final void requestNews(String from, int offset) {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", from);
        httpRequest.addParam("id", "" + offset);
        httpRequest.send(baseUrl + "/news.do", 9);
    }

    // 11. 请求新闻（与 requestNews 相同）
    public final void requestNewsAlt(String from, int offset) {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", from);
        httpRequest.addParam("id", "" + offset);
        httpRequest.send(baseUrl + "/news.do", 9);
    }

    // 12. 按艺术家请求音乐会
    public final void requestConcertsByArtist(String from, int offset) {
        httpRequest.addParam("exact", "artist");
        httpRequest.addParam("type", "1");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("artist", from);
        httpRequest.addParam("id", "" + offset);
        httpRequest.send(baseUrl + "/concertsrch.do", 10);
    }

    // 13. 按条件请求音乐会
    public final void requestConcerts(String artist, String location, String genre) {
        httpRequest.addParam("type", "1");
        httpRequest.addParam("version", "0");
        if (artist != null && artist.length() > 0) {
            httpRequest.addParam("artist", artist);
        } else if (location != null && location.length() > 0) {
            httpRequest.addParam("venue", location);
        } else {
            httpRequest.addParam("location", genre);
        }
        httpRequest.send(baseUrl + "/concertsrch.do", 18);
    }

    // 14. 请求集合类型11
    public final void requestTestCall() {
        httpRequest.addParam("type", "11");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", "5551234567");
        httpRequest.addParam("cbp", "" + System.currentTimeMillis());
        httpRequest.send(baseUrl + "/collection.do", 19);
    }

    // 15. 设置订阅
    public final void setSubscription(String albumName, int remainClips, int hasPermission, boolean isAdd, String resultType) {
        setSubscriptionDetailed(albumName, null, remainClips, hasPermission, isAdd, resultType);
    }

    // 16. 设置详细订阅
    public final void setSubscriptionDetailed(String artistName, String songName, final int id, int remainClips, boolean isAdd, String resultType) {
        httpRequest.addParam("type", "2");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("id", "" + id, false);
        httpRequest.addParam("name", artistName);
        httpRequest.addParam("extName", songName);
        if (isAdd) {
            httpRequest.addParam("action", "add");
        } else {
            httpRequest.addParam("action", "delete");
        }
        httpRequest.addParam("phone", resultType);
        httpRequest.addParam("cbp", "" + System.currentTimeMillis());
        if (isAdd) {
            httpRequest.addParam("switch", "" + remainClips);
        }
        httpRequest.send(baseUrl + "/purchase.do", 11);
    }

    // 17. 请求新闻列表
    public final void requestNewsList() {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", "News");
        httpRequest.addParam("id", null);
        httpRequest.send(baseUrl + "/newslist.do", 12);
    }

    // 18. 请求评论列表
    public final void requestReviews(String from, int offset) {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", from);
        httpRequest.addParam("id", "" + offset, false);
        httpRequest.send(baseUrl + "/reviewlist.do", 13);
    }

    // 19. 请求单个评论
    public final void requestReview(String from, int offset) {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", from);
        httpRequest.addParam("id", "" + offset, false);
        httpRequest.send(baseUrl + "/review.do", 14);
    }

    // 20. 请求艺术家类型
    public final void requestArtistGenres() {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", "Artists");
        httpRequest.send(baseUrl + "/genre.do", 15);
    }

    // 21. 请求集合类型15
    public final void requestCollectionType15(String type, int offset) {
        httpRequest.addParam("type", "15");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", type);
        httpRequest.addParam("id", "" + offset);
        httpRequest.send(baseUrl + "/collection.do", 16);
    }

    // 22. 请求集合类型14
    public final void requestCollectionType14(String type, int offset) {
        httpRequest.addParam("type", "14");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", type);
        httpRequest.addParam("id", "" + offset, false);
        httpRequest.send(baseUrl + "/collection.do", 17);
    }

    // 23. 请求指定地址
    public final void requestUrl(String url) {
        httpRequest.send(url, 18);
    }

    // 24. 发送购买动作
    public final void requestPurchaseAction(String param1, String param2) {
        httpRequest.addParam("type", "3");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("time", param1);
        httpRequest.addParam("action", param2);
        httpRequest.send(baseUrl + "/purchase.do", 20);
    }

    // 25. 提交个人信息
    public final void submitProfile(String userId, String zip, String birthYear, String birthMonth, String birthDay, String nickname) {
        deviceId = userId;
        httpRequest.addParam("type", "3");
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", userId);
        httpRequest.addParam("zip", zip);
        httpRequest.addParam("birthyear", birthYear);
        httpRequest.addParam("birthmonth", birthMonth);
        httpRequest.addParam("birthday", birthDay);
        httpRequest.addParam("nickname", nickname);
        httpRequest.send(baseUrl + "/purchase.do", 21);
    }

    // 26. 请求试题
    public final void requestTrivia() {
        httpRequest.addParam("version", "0");
        httpRequest.addParam("name", "Trivia");
        httpRequest.send(baseUrl + "/quiz.do", 22);
    }

    // 记录当前请求编号（环形缓冲）
    public final void rememberRecentId() {
        recentRequestIds[recentIdx] = httpRequest.requestCount;
        recentIdx++;
        if (recentIdx >= recentRequestIds.length) {
            recentIdx = 0;
        }
    }

    // 错误处理
    public final void notifyFailure(String message, int requestType, int requestId) {
        listener.showDialog(message);
    }

    // 读取的元素个数不能超过应答中剩余的字节数
    private static int checkedLength(int n, DataInputStream in) throws IOException {
        if (n > in.available()) {
            throw new IOException("invalid length " + n);
        }
        return n;
    }

    // 解析应答
    public final void handleResponse(byte[] data, int param1, int param2) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        int msgType = -1;

        // 1. 处理首次运行逻辑
        if (firstRun) {
            initTime = localTime;
            saveState(userId, "" + initTime);
            firstRun = false;
        } else if (localTime - initTime > 604800000L) {
            listener.showTrialExpired();
            return;
        }
        // 2. 检查重复响应
        int i = 0;
        while (i < recentRequestIds.length) {
            if (recentRequestIds[i] == param2) {
                return;
            }
            i++;
        }
        // 3. 确定消息类型
        switch (param1) {
            case 1: msgType = 1; break;
            case 2: msgType = 2; break;
            case 3: msgType = 5; break;
            case 4: msgType = 3; break;
            case 5: msgType = 7; break;
            case 6: msgType = 2; break;
            case 7: msgType = 2; break;
            case 8: msgType = 2; break;
            case 9: msgType = 11; break;
            case 10: msgType = 2; break;
            case 11: msgType = 19; break;
            case 12: msgType = 12; break;
            case 13: msgType = 15; break;
            case 14: msgType = 14; break;
            case 15: msgType = 17; break;
            case 16: msgType = 2; break;
            case 17: msgType = 2; break;
            case 18: msgType = 2; break;
            case 19: msgType = 2; break;
            case 20: msgType = 19; break;
            case 21: msgType = 19; break;
            case 22: msgType = 18; break;
            case 24: msgType = 19; break;
            case 25: msgType = 2; break;
        }
        // 4. 解析响应数据
        try {
            switch (msgType) {
                case 1: {
                    dis.readUTF();
                    dis.readUTF();
                    dis.readUTF();
                    dis.readUTF();
                    int len1 = checkedLength(dis.readInt(), dis);
                    String[] labels1 = new String[len1];
                    if (len1 > 0) {
                        for (int k = 0; k < len1; k++) labels1[k] = dis.readUTF();
                        int[] values1 = new int[len1];
                        for (int k = 0; k < len1; k++) values1[k] = dis.readInt();
                    }
                    String name = dis.readUTF();
                    String artist = dis.readUTF();
                    short quantity = dis.readShort();
                    short threshold = dis.readShort();
                    short chkSum = dis.readShort();
                    String expDate = dis.readUTF();
                    String priceAmt = dis.readUTF();
                    String currency = dis.readUTF();
                    String finePrint = dis.readUTF();
                    short authStatus = dis.readShort();
                    System.out.println("Read permission is: " + authStatus);
                    deviceId = name;
                    listener.setSubscription(name, artist, quantity, threshold, chkSum, expDate, priceAmt, currency, finePrint, authStatus);
                    break;
                }
                case 2: {
                    int[] flatValues = new int[0];
                    String title = dis.readUTF();
                    int imgLen = checkedLength(dis.readInt(), dis);
                    if (imgLen > 0) {
                        byte[] imgBuf = new byte[imgLen];
                        dis.readFully(imgBuf);
                    }
                    int count1 = checkedLength(dis.readInt(), dis);
                    String[] labels1;
                    int[] rawValues1;
                    if (count1 > 0) {
                        labels1 = new String[count1];
                        for (int k = 0; k < count1; k++) labels1[k] = dis.readUTF();
                        rawValues1 = new int[count1];
                        for (int k = 0; k < count1; k++) rawValues1[k] = dis.readInt();
                    } else {
                        labels1 = null;
                        rawValues1 = null;
                        flatValues = null;
                    }
                    int count2 = checkedLength(dis.readInt(), dis);
                    String[] lines;
                    if (count2 > 0) {
                        lines = new String[count2];
                        for (int k = 0; k < count2; k++) lines[k] = dis.readUTF();
                    } else {
                        lines = null;
                    }
                    int controlType = dis.read();
                    String[] ids2;
                    if (controlType > 0 && labels1 != null) {
                        ids2 = new String[labels1.length];
                        for (int k = 0; k < ids2.length; k++) ids2[k] = dis.readUTF();
                    } else {
                        ids2 = null;
                    }
                    if (labels1 != null) {
                        flatValues = new int[labels1.length];
                        for (int k = 0; k < flatValues.length; k++) flatValues[k] = dis.readInt();
                    }
                    switch (param1) {
                        case 2: listener.showChoiceList(title, labels1, flatValues); break;
                        case 6: listener.showChoices(title, labels1, flatValues); break;
                        case 7: listener.showSelection(title, labels1, rawValues1, flatValues); break;
                        case 8: listener.showOptions(title, labels1, flatValues); break;
                        case 10: listener.showTextList(title, labels1); break;
                        case 16: listener.showPrompt(title, labels1, flatValues); break;
                        case 17: listener.showWarning(title, labels1, flatValues); break;
                        case 18: listener.showNotice(title, labels1, ids2, rawValues1, flatValues); break;
                        case 19: listener.showDownloadMenu(title, labels1, rawValues1, flatValues); break;
                    }
                    break;
                }
                case 3: {
                    ListItem headerItem = new ListItem();
                    String footerText1 = dis.readUTF();
                    int imgLen = checkedLength(dis.readInt(), dis);
                    if (imgLen > 0) {
                        byte[] imgData = new byte[imgLen];
                        dis.readFully(imgData);
                        try {
                            headerItem.picture = Image.createImage(imgData, 0, imgData.length);
                        } catch (Exception e) { headerItem.picture = null; }
                    } else {
                        headerItem.picture = null;
                    }
                    String title1 = dis.readUTF();
                    int catLen = checkedLength(dis.readInt(), dis);
                    String[] catNames = null;
                    int[] catValues = null;
                    if (catLen > 0) {
                        catNames = new String[catLen];
                        for (int k = 0; k < catLen; k++) catNames[k] = dis.readUTF();
                        catValues = new int[catLen];
                        for (int k = 0; k < catLen; k++) catValues[k] = dis.readInt();
                    }
                    headerItem.text = dis.readUTF();
                    if (headerItem.text.equals("null")) headerItem.text = null;
                    String metaText = dis.readUTF();
                    if (metaText.equals("null")) metaText = null;
                    int[] sizeList = null;
                    if (catNames != null) {
                        sizeList = new int[catNames.length];
                        for (int k = 0; k < sizeList.length; k++) sizeList[k] = dis.readInt();
                    }
                    headerItem.index = dis.readInt();
                    listener.showMusicStore(footerText1, title1, metaText, headerItem, catNames);
                    break;
                }
                case 5: {
                    String artistName = dis.readUTF();
                    int imgLen = checkedLength(dis.readInt(), dis);
                    if (imgLen > 0) {
                        byte[] imgData = new byte[imgLen];
                        dis.readFully(imgData);
                    }
                    String[] labels = null;
                    int count = checkedLength(dis.readInt(), dis);
                    if (count > 0) {
                        labels = new String[count];
                        for (int k = 0; k < count; k++) labels[k] = dis.readUTF();
                    }
                    String[] artistNames = null;
                    count = checkedLength(dis.readInt(), dis);
                    if (count > 0) {
                        artistNames = new String[count];
                        for (int k = 0; k < count; k++) artistNames[k] = dis.readUTF();
                    }
                    String[] songNames = null;
                    count = checkedLength(dis.readInt(), dis);
                    if (count > 0) {
                        songNames = new String[count];
                        for (int k = 0; k < count; k++) songNames[k] = dis.readUTF();
                    }
                    count = checkedLength(dis.readInt(), dis);
                    int[] ids = new int[count];
                    for (int k = 0; k < count; k++) ids[k] = dis.readInt();
                    int[] raters = new int[ids.length];
                    for (int k = 0; k < raters.length; k++) raters[k] = dis.readInt();
                    listener.showMultiListDialog(artistName, labels, artistNames, songNames, ids, raters);
                    break;
                }
                case 7: {
                    ListItem metaItem = new ListItem();
                    metaItem.text = dis.readUTF();
                    int imgLen = checkedLength(dis.readInt(), dis);
                    if (imgLen > 0) {
                        byte[] imgData = new byte[imgLen];
                        dis.readFully(imgData);
                        try {
                            metaItem.picture = Image.createImage(imgData, 0, imgData.length);
                        } catch (Exception e) { metaItem.picture = null; }
                    } else {
                        metaItem.picture = null;
                    }
                    String releaseDate = dis.readUTF();
                    int dataLen1 = checkedLength(dis.readInt(), dis);
                    String[] sizes = null;
                    int[] qualities = null;
                    int[] other = null;
                    if (dataLen1 > 0) {
                        sizes = new String[dataLen1];
                        for (int k = 0; k < dataLen1; k++) sizes[k] = dis.readUTF();
                        qualities = new int[dataLen1];
                        for (int k = 0; k < dataLen1; k++) qualities[k] = dis.readInt();
                        other = new int[dataLen1];
                        for (int k = 0; k < dataLen1; k++) other[k] = dis.readInt();
                    }
                    listener.showStoreList(metaItem, releaseDate, sizes, qualities, other);
                    break;
                }
                case 11: {
                    String msg = dis.readUTF();
                    int imgLen = checkedLength(dis.readInt(), dis);
                    Image image = null;
                    if (imgLen > 0) {
                        byte[] imgData = new byte[imgLen];
                        dis.readFully(imgData);
                        try {
                            image = Image.createImage(imgData, 0, imgData.length);
                        } catch (Exception e) {}
                    }
                    String adLink = dis.readUTF();
                    String productName = dis.readUTF();
                    String footerText2 = dis.readUTF();
                    int dataLen2 = checkedLength(dis.readInt(), dis);
                    if (dataLen2 > 0) {
                        String[] types = new String[dataLen2];
                        for (int k = 0; k < dataLen2; k++) types[k] = dis.readUTF();
                        int[] statsArr = new int[dataLen2];
                        for (int k = 0; k < dataLen2; k++) statsArr[k] = dis.readInt();
                        int[] manif = new int[dataLen2];
                        for (int k = 0; k < dataLen2; k++) manif[k] = dis.readInt();
                    }
                    listener.showImageAlert(msg, image, adLink, productName, footerText2);
                    break;
                }
                case 12:
                case 15: {
                    String header = dis.readUTF();
                    int imgLen = checkedLength(dis.readInt(), dis);
                    Image headerImg = null;
                    if (imgLen > 0) {
                        byte[] imgData = new byte[imgLen];
                        dis.readFully(imgData);
                        try {
                            headerImg = Image.createImage(imgData, 0, imgData.length);
                        } catch (Exception e) {}
                    }
                    String footerText3 = dis.readUTF();
                    String description = dis.readUTF();
                    int itemCount = checkedLength(dis.readInt(), dis);
                    String[] labels2 = null;
                    int[] states2 = null;
                    int[] ids3 = null;
                    if (itemCount > 0) {
                        labels2 = new String[itemCount];
                        for (int k = 0; k < itemCount; k++) labels2[k] = dis.readUTF();
                        states2 = new int[itemCount];
                        for (int k = 0; k < itemCount; k++) states2[k] = dis.readInt();
                        ids3 = new int[itemCount];
                        for (int k = 0; k < itemCount; k++) ids3[k] = dis.readInt();
                    }
                    int warningCode = dis.readInt();
                    switch (param1) {
                        case 12: listener.showImageList(headerImg, footerText3, warningCode, labels2, states2, ids3); break;
                        case 13: listener.showImageMenu(headerImg, footerText3, warningCode, labels2, states2, ids3); break;
                    }
                    break;
                }
                case 14: {
                    String header400 = dis.readUTF();
                    int imgLen400 = checkedLength(dis.readInt(), dis);
                    Image headerImg400 = null;
                    if (imgLen400 > 0) {
                        byte[] imgData400 = new byte[imgLen400];
                        dis.readFully(imgData400);
                        try {
                            headerImg400 = Image.createImage(imgData400, 0, imgData400.length);
                        } catch (Exception e) {}
                    }
                    String body400 = dis.readUTF();
                    String mediaType = dis.readUTF();
                    String caption = dis.readUTF();
                    String trackName = dis.readUTF();
                    String providerName = dis.readUTF();
                    int dataLen400 = checkedLength(dis.readInt(), dis);
                    if (dataLen400 > 0) {
                        String[] sizes400 = new String[dataLen400];
                        for (int k = 0; k < dataLen400; k++) sizes400[k] = dis.readUTF();
                        int[] qualities400 = new int[dataLen400];
                        for (int k = 0; k < dataLen400; k++) qualities400[k] = dis.readInt();
                        int[] vendors400 = new int[dataLen400];
                        for (int k = 0; k < dataLen400; k++) vendors400[k] = dis.readInt();
                    }
                    listener.showDetailedImageAlert(header400, headerImg400, body400, mediaType, caption, trackName, providerName);
                    break;
                }
                case 17: {
                    ListItem descriptor = new ListItem();
                    String extraInfo = dis.readUTF();
                    int imgLen17 = checkedLength(dis.readInt(), dis);
                    if (imgLen17 > 0) {
                        byte[] imgData17 = new byte[imgLen17];
                        dis.readFully(imgData17);
                        try {
                            descriptor.picture = Image.createImage(imgData17, 0, imgData17.length);
                        } catch (Exception e) { descriptor.picture = null; }
                    } else {
                        descriptor.picture = null;
                    }
                    descriptor.text = dis.readUTF();
                    String extra2 = dis.readUTF();
                    int itemCount17 = checkedLength(dis.readInt(), dis);
                    String[] labels17 = null;
                    int[] values17 = null;
                    int[] flags17 = null;
                    if (itemCount17 > 0) {
                        labels17 = new String[itemCount17];
                        for (int k = 0; k < itemCount17; k++) labels17[k] = dis.readUTF();
                        values17 = new int[itemCount17];
                        for (int k = 0; k < itemCount17; k++) values17[k] = dis.readInt();
                        flags17 = new int[itemCount17];
                        for (int k = 0; k < itemCount17; k++) flags17[k] = dis.readInt();
                    }
                    descriptor.index = dis.readInt();
                    listener.showStoreMenu(descriptor, extra2, labels17, values17, flags17);
                    break;
                }
                case 18: {
                    int pairs = checkedLength(dis.readInt(), dis);
                    String[] leftList = null;
                    String[] rightList = null;
                    if (pairs > 0) {
                        leftList = new String[pairs];
                        rightList = new String[pairs];
                        for (int k = 0; k < pairs; k++) leftList[k] = dis.readUTF();
                        for (int k = 0; k < pairs; k++) rightList[k] = dis.readUTF();
                    }
                    listener.showPairList(leftList, rightList);
                    break;
                }
                case 19: {
                    int code3 = dis.readInt();
                    String text20 = dis.readUTF();
                    listener.showResult(code3, text20);
                    break;
                }
            }
        } catch (IOException e) {
            listener.showResult(0, "THERE WAS A PROBLEM WITH THE REQUEST. TRY AGAIN LATER " + e);
        }
    }
}
