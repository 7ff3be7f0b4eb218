/*
 * Runs shell commands through su -c so they execute as root, reading the command's standard output
 * line by line and returning its exit code. Both public methods go through exec, and execRc hands
 * it a throwaway list so the output is dropped.
 */
package com.drarivik.rtkeeper.logic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 以root身份执行shell命令
 */
public class RootKeeperImp {

	/**
	 * 执行命令，并收集其输出
	 * 
	 * @param cmd 命令
	 * @param result 命令输出的每一行
	 */
	public void execSh(String cmd, List<String> result) throws IOException, InterruptedException {
		exec(cmd, result);
	}

	/**
	 * 执行命令
	 * 
	 * @param cmd 命令
	 * @return 返回命令的退出码，0表示成功
	 */
	public int execRc(String cmd) throws IOException, InterruptedException {
		return exec(cmd, new ArrayList<String>());
	}

	private int exec(String cmd, List<String> result) throws IOException, InterruptedException {
		// Passing an argument array keeps cmd as a single argument to su, so the shell, not
		// Runtime's tokenizer, splits it.
		Process process = Runtime.getRuntime().exec(new String[] { "su", "-c", cmd });
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				result.add(line);
			}
		} finally {
			reader.close();
		}
		// waitFor is reached only after standard output hits end of stream; standard error is
		// never read here.
		return process.waitFor();
	}
}
