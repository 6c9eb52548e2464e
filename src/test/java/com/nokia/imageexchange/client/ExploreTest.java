package com.nokia.imageexchange.client;
import org.junit.Test;
public class ExploreTest {
	@Test
	public void explore() throws Exception {
		Phone p = Phone.start("explore", "356789012345679", Phone.map());
		p.awaitScreen("Start sharing", 30);
		p.press("Back");
		p.awaitScreen("MainScreen", 30);
		Thread.sleep(2000);
		p.send("shot /tmp/main1.png");
		p.key("DOWN"); p.key("RIGHT"); Thread.sleep(2000);
		p.send("shot /tmp/main2.png");
		System.err.println(p.screen());
		p.kill();
	}
}
