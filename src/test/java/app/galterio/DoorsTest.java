/*
 * Exercises YbDrop and YbDrive end to end against WebDoor and DriveDoor objects, which are created
 * before each test and stopped after it. Invitations are made through the owner built from both
 * doors' "url|key" lines and are then parsed back from their text. The tests cover sending,
 * fetching, approving, library upkeep, listing and downloading the Drive door folder, and the
 * refusals: bad invitation lines, size or checksum mismatches, non-book downloads, used-up
 * invitations and cancellation. Http is allowed only for the length of each test.
 */
package app.galterio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DriveDoor;
import stubs.WebDoor;

/** YbDrop and YbDrive against the stand-ins of the web door, the Drive door and a Drive folder. */
@RunWith(RobolectricTestRunner.class)
public class DoorsTest {

    @Rule public final TemporaryFolder tmp = new TemporaryFolder();
    private WebDoor web;
    private DriveDoor drive;
    private YbDrop.Owner owner;

    @Before
    public void start() throws Exception {
        web = new WebDoor(0, "web-key");
        drive = new DriveDoor(0, "drive-key", tmp.newFolder("drive"));
        // The doors' bases are http, which parse and owner refuse unless this is on; stop() turns
        // it off again.
        YbDrop.allowHttpForTest(true);
        YbDrive.LIST_BASE = drive.base + "embeddedfolderview?id=";
        YbDrive.FILE_BASE = drive.base + "download?export=download&confirm=t&id=";
        // Each login is "url|key", the same form MainActivity saves from its field.
        owner = YbDrop.owner(web.base + "|web-key", drive.exec + "|drive-key");
    }

    @After
    public void stop() {
        web.stop();
        drive.stop();
        YbDrop.allowHttpForTest(false);
    }

    /** A book: zip signature, then random bytes. */
    static File book(File dir, String name, int size) throws Exception {
        byte[] b = new byte[size];
        // Seeding with the size makes equal sizes give equal bytes from run to run.
        new Random(size).nextBytes(b);
        // The first four bytes form the zip local-file signature, so the download check treats the
        // file as a book.
        b[0] = 'P'; b[1] = 'K'; b[2] = 3; b[3] = 4;
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), b);
        return f;
    }

    private YbDrop.Invite invite(String kind, int uses) throws Exception {
        // Makes an invitation named Ann that is valid for 7 days with the given number of uses,
        // then parses it back from its shareable text.
        return YbDrop.parse(YbDrop.invite(owner, kind, "Ann", uses, 7).getString("text"));
    }

    @Test
    public void webSendArrivesWholeInTheInbox() throws Exception {
        File f = book(tmp.getRoot(), "big.ybook", 5_000_000);
        List<Integer> seen = new ArrayList<>();
        String id = YbDrop.send(invite("w", 2), f, "big.ybook", seen::add, new boolean[1]);
        JSONObject got = YbDrop.inbox(owner).getJSONObject(0);
        assertEquals(id, got.getString("id"));
        assertEquals(YbDrop.sha256(f), got.getString("sha256"));
        // With 5,000,000 bytes the progress callback sees exactly these percentages, in this
        // order, ending at 100.
        assertEquals(List.of(41, 83, 99, 100), seen);
    }

    @Test
    public void driveSendWritesTheFolder() throws Exception {
        File f = book(tmp.getRoot(), "big.ybook", 5_000_000);
        // A send through a Drive-door invitation returns an empty id, accepts null progress and
        // cancel arguments, and stores the file under the name given, not the source file's name.
        assertEquals("", YbDrop.send(invite("d", 2), f, "sent.ybook", null, null));
        assertArrayEquals(Files.readAllBytes(f.toPath()),
                Files.readAllBytes(new File(drive.dir, "sent.ybook").toPath()));
    }

    @Test
    public void invitationsOfBothDoorsAndTheOwnerLinePassMe() throws Exception {
        for (String kind : new String[] {"w", "d"}) {
            YbDrop.Invite inv = invite(kind, 1);
            assertEquals(kind, inv.kind);
            assertEquals("Ann", YbDrop.me(inv).getString("name"));
        }
        // parse finds the owner line even after leading text, and ownerFrom turns it into an owner
        // that can make invitations.
        YbDrop.Owner fromLine = YbDrop.ownerFrom(YbDrop.parse("Here: " + web.ownerLine()));
        assertTrue(YbDrop.me(YbDrop.parse(YbDrop.invite(fromLine, "w", "Bo", 1, 1).getString("text")))
                .getString("name").equals("Bo"));
    }

    @Test
    public void invitesListBothDoorsAndRevokeTakesBack() throws Exception {
        YbDrop.Invite w = invite("w", 1), d = invite("d", 1);
        JSONObject all = YbDrop.invites(owner);
        assertEquals(0, all.getJSONArray("errors").length());
        JSONArray list = all.getJSONArray("invites");
        assertEquals(2, list.length());
        for (int i = 0; i < list.length(); i++)
            YbDrop.revoke(owner, list.getJSONObject(i).getString("kind"), list.getJSONObject(i).getString("id"));
        // After revoking, each invitation is refused by me() with "taken back".
        for (YbDrop.Invite inv : new YbDrop.Invite[] {w, d}) assertRefused("taken back", () -> YbDrop.me(inv));
        // A door that fails shows its error beside the other's list.
        JSONObject half = YbDrop.invites(YbDrop.owner(web.base + "|wrong", drive.exec + "|drive-key"));
        // With a wrong web key the web door's error is prefixed with its kind, and the Drive door
        // still lists its one invitation even though it has been revoked.
        assertEquals("w: wrong key", half.getJSONArray("errors").getString(0));
        assertEquals(1, half.getJSONArray("invites").length());
    }

    @Test
    public void inboxFetchApproveLibraryAndUpkeep() throws Exception {
        YbDrop.Invite inv = invite("w", 5);
        File f = book(tmp.getRoot(), "a.ybook", 70_000);
        String id = YbDrop.send(inv, f, "a.ybook", null, null);
        File books = tmp.newFolder("books");
        YbDrop.fetch(owner, YbDrop.inbox(owner).getJSONObject(0), new File(books, "in.ybook"), null, null);
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(books, "in.ybook").toPath()));
        // Approving moves the book out of the inbox and into the library at the given level.
        YbDrop.approve(owner, id, "2");
        assertEquals(0, YbDrop.inbox(owner).length());
        JSONObject lib = YbDrop.library(inv).getJSONObject(0);
        assertEquals("2", lib.getString("level"));
        YbDrop.libFetch(inv, lib, new File(books, "lib.ybook"), null, null);
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(books, "lib.ybook").toPath()));
        YbDrop.setLevel(owner, id, "3");
        assertEquals("3", YbDrop.library(inv).getJSONObject(0).getString("level"));
        YbDrop.libDelete(owner, id);
        assertEquals(0, YbDrop.library(inv).length());
        YbDrop.delete(owner, YbDrop.send(inv, f, "b.ybook", null, null));
        assertEquals(0, YbDrop.inbox(owner).length());
    }

    @Test
    public void theDriveDoorsFolderIsListedAndItsBookDownloaded() throws Exception {
        // The folder name and the book name contain "&" and "'", so the names must come through
        // the listing unchanged.
        File f = book(new File(drive.dir, "Sci & Fi"), "Tom's.ybook", 300_000);
        Files.write(new File(drive.dir, "notes.txt").toPath(), new byte[] {1});
        String folder = YbDrive.folderIdOf(YbDrop.driveFolder(owner));
        List<YbDrive.Entry> top = YbDrive.fetch(folder);
        // The top level lists only the folder; the notes.txt file beside it is not listed.
        assertEquals(1, top.size());
        assertTrue(top.get(0).folder);
        assertEquals("Sci & Fi", top.get(0).name);
        YbDrive.Entry e = YbDrive.fetch(top.get(0).id).get(0);
        assertEquals("Tom's.ybook", e.name);
        File dest = new File(tmp.getRoot(), "books/t.ybook");
        long[] last = new long[1];
        YbDrive.download(e.id, dest, d -> last[0] = d, new boolean[1]);
        assertEquals(300_000, last[0]);
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(dest.toPath()));
    }

    // ---- error paths the jobs rest on

    @Test
    public void parseRejections() throws Exception {
        // 21 characters; the case below that drops two of them must be refused.
        String tok = "abcdefghijklmnopqrstu";
        assertNull(YbDrop.parse(null));
        assertNull(YbDrop.parse("no line here"));
        assertNull(YbDrop.parse("YBD1.bm90IGpzb24gYXQgYWxsIQ"));
        assertNull(YbDrop.parse(YbDrop.encode("x", "https://a.example/", tok, "n")));
        assertNull(YbDrop.parse(YbDrop.encode("w", "https://a.example/", tok.substring(2), "n")));
        assertNull(YbDrop.parse(YbDrop.encode("w", "http://a.example/", tok, "n")));
        assertNull(YbDrop.parse(YbDrop.encode("d", "https://script.google.com/macros/s/x/exec?a=1", tok, "n")));
        // A url without a trailing slash comes back with one, and the owner flag is kept for a web
        // invitation.
        YbDrop.Invite ok = YbDrop.parse(YbDrop.encode("w", "https://a.example", tok, "n", true));
        assertEquals("https://a.example/", ok.url);
        assertTrue(ok.owner);
        // The same owner flag on a Drive-door invitation parses as false.
        assertFalse(YbDrop.parse(YbDrop.encode("d", "https://script.google.com/macros/s/x/exec", tok, "n", true)).owner);
        // With http no longer allowed, the web door's http base is refused, and owner() reports no
        // Drive door for the door's url.
        YbDrop.allowHttpForTest(false);
        assertNull(YbDrop.parse(YbDrop.encode("w", web.base, tok, "n")));
        assertFalse(YbDrop.owner("", drive.exec + "|k").hasDrive());
    }

    @Test
    public void aSizeOrChecksumMismatchKeepsNothing() throws Exception {
        YbDrop.Invite inv = invite("w", 5);
        YbDrop.approve(owner, YbDrop.send(inv, book(tmp.getRoot(), "a.ybook", 1000), "a", null, null), "1");
        JSONObject lib = YbDrop.library(inv).getJSONObject(0);
        File dest = new File(tmp.getRoot(), "books/a.ybook");
        Files.createDirectories(dest.getParentFile().toPath());
        Files.write(dest.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // Copies of the library entry with a wrong sha256 and then a wrong size are each refused
        // with their own wording.
        assertRefused("checksum", () -> YbDrop.libFetch(inv, new JSONObject(lib.toString())
                .put("sha256", "00"), dest, null, null));
        assertRefused("incomplete", () -> YbDrop.libFetch(inv, new JSONObject(lib.toString())
                .put("size", 999), dest, null, null));
        // After both failures the existing file is still untouched and no ".part" file is left
        // behind.
        assertEquals("old", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(dest.getPath() + ".part").exists());
    }

    @Test
    public void aDownloadThatIsNoBookIsRefused() throws Exception {
        // An html page saved under a book name has no zip signature, so the download must refuse
        // it and create no file.
        Files.write(new File(drive.dir, "page.ybook").toPath(), "<html>quota</html>".getBytes(StandardCharsets.UTF_8));
        YbDrive.Entry e = YbDrive.fetch(YbDrive.folderIdOf(YbDrop.driveFolder(owner))).get(0);
        File dest = new File(tmp.getRoot(), "page.ybook");
        assertRefused("did not return a book", () -> YbDrive.download(e.id, dest, null, null));
        assertFalse(dest.exists());
    }

    @Test
    public void usedUpIsNotRetried() throws Exception {
        YbDrop.Invite inv = invite("w", 1);
        File small = book(tmp.getRoot(), "s.ybook", 100);
        long[] t = new long[1];
        // The last use goes to another book while this one is on its way.
        assertRefused("used up", () -> YbDrop.send(inv, book(tmp.getRoot(), "b.ybook", 3_000_000), "b", p -> {
            if (t[0] != 0) return;
            try { YbDrop.send(inv, small, "s", null, null); }
            catch (Exception e) { throw new AssertionError(e); }
            t[0] = System.nanoTime();
        }, null));
        // The refusal must come within one second of the use being spent, and only the small book
        // reaches the inbox.
        assertTrue(System.nanoTime() - t[0] < 1_000_000_000L);
        assertEquals(1, YbDrop.inbox(owner).length());
    }

    @Test
    public void cancelStopsATransfer() throws Exception {
        boolean[] cancel = {false};
        File f = book(tmp.getRoot(), "b.ybook", 3_000_000);
        // The progress callback raises the shared flag, so the send stops with "cancelled" and
        // nothing arrives.
        assertRefused("cancelled", () -> YbDrop.send(invite("w", 1), f, "b", p -> cancel[0] = true, cancel));
        assertEquals(0, YbDrop.inbox(owner).length());
        Files.copy(f.toPath(), new File(drive.dir, "b.ybook").toPath());
        YbDrive.Entry e = YbDrive.fetch(YbDrive.folderIdOf(YbDrop.driveFolder(owner))).get(0);
        File dest = new File(tmp.getRoot(), "got.ybook");
        // The flag is reset so the download starts and is then cancelled by its own progress
        // callback; no destination file may remain.
        cancel[0] = false;
        assertRefused("cancelled", () -> YbDrive.download(e.id, dest, d -> cancel[0] = true, cancel));
        assertFalse(dest.exists());
    }

    interface Job { void run() throws Exception; }

    static void assertRefused(String words, Job job) {
        // fail() throws an AssertionError, which is not an Exception, so a job that succeeds is
        // not swallowed by the catch.
        try { job.run(); fail("expected: " + words); }
        catch (Exception e) { assertTrue(e.getMessage(), e.getMessage().contains(words)); }
    }
}
