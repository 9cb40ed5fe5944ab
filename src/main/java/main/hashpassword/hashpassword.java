package main.hashpassword;

import com.lambdaworks.crypto.SCryptUtil;

public class hashpassword {
	
	//salted scrypt hash, in SCryptUtil's own string form
	public String hashpasswordsc(String pass){
		// N 16384, r 8, p 1; check reads these back from the hash.
		return SCryptUtil.scrypt(pass, 16384, 8, 1);
	}
	
	public boolean checkhash(String pass, String hash){
		return SCryptUtil.check(pass, hash);
	}

}
