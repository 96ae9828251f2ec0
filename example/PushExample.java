import com.peltemex.apns.ApnsPushFactory;
import com.peltemex.apns.BatchSumApnsService;
import com.peltemex.apns.PeltemexApnsDelegate;

import java.io.File;

/**
 * 示例：用证书创建ApnsPushFactory，经BatchSumApnsService向每个设备推送一条消息
 * 
 * 参数：证书路径 证书密码 消息 设备token...
 */
public class PushExample {
	public static void main(String[] args) throws Exception {
		// Fewer than three arguments ends with ArrayIndexOutOfBoundsException. Every argument
		// after the message is one device token, so with none nothing is pushed.
		ApnsPushFactory factory = new ApnsPushFactory(new File(args[0]), args[1]);
		factory.setDelegate(new PeltemexApnsDelegate());
		BatchSumApnsService service = new BatchSumApnsService(factory);
		String payload = "{\"aps\":{\"alert\":\"" + args[2] + "\"}}";
		for (int i = 3; i < args.length; i++) {
			service.push(args[i], payload);
		}
		// Gives the delegate time to log the gateway's answers before the JVM exits.
		Thread.sleep(2000);
		System.exit(0);
	}
}
