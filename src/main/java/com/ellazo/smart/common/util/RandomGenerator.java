package com.ellazo.smart.common.util;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * 특정 길이의 4자리 난수를 생성하여 반환한다.
 *
 */
public class RandomGenerator {

	/**
	 * SimpleDateFormat keeps mutable state, so one instance should not be used by several threads
	 * at once.
	 */
	private SimpleDateFormat issue_sdf = new SimpleDateFormat("yyyy-MM-dd@HH:mm:ss:SSS");
	private SimpleDateFormat id_sdf = new SimpleDateFormat("mm,ss,SSS");
	private Random random = new SecureRandom();
	private static long count = 0;

	public RandomGenerator() {
	}

	/*
	 * 4자리수 3개로 이루어진 난수를 생성한다.
	 * @return 난수
	 */
	public String generateCode() {
		return generateCode(4/*digit*/,3/*length*/);
	}

	/*
	 * 4자리수 특정 길이의 난수를 생성한다.
	 * @param digit 버퍼 크기 계산에만 사용된다. 각 묶음은 항상 4자리이다.
	 * @param length 생성길이
	 * @return 난수
	 */
	public String generateCode(int digit, int length) {
		// Capacity only; the output is always 4*length characters, whatever digit is.
		StringBuffer buff = new StringBuffer(digit*length);
		char[] code = new char[4];//fill : 0
		
		for(int i=0; i<length; i++) {
			// Re-zero each group because a shorter number overwrites only its rightmost digits and
			// would keep stale digits from the previous group.
			for(int j=0; j<4; j++) {
				code[j] = '0';
			}
			// nextInt(9999) yields 0 to 9998, so each group ranges from "0000" to "9998"; 42 is
			// copied right-aligned to give "0042".
			char[] rand = Integer.toString(random.nextInt(9999)).toCharArray();
			System.arraycopy(rand, 0, code, 4-rand.length, rand.length);
			buff.append(code);
		}
		return buff.toString();
	}

    /**
     * 난수(ID)를 생성한다.
     * ID 포맷:
     *  <li> "_" 다음 4바이트 난수
     *  <li> 분, 초, 밀리초 각각 "-" 뒤에 붙이고 그 뒤에 2바이트 난수
     *
     */
    public String generateId(Date issueInstant)
    {
        byte[] id_part1 = new byte[4];
        byte[] id_part2 = new byte[2];
        random.nextBytes(id_part1);

        StringBuffer id = new StringBuffer("_");
        id.append(StringUtils.bin2str(id_part1));

        // The format yields three comma-separated fields (minute, second, millisecond), so the ID
        // gets three "-" segments, each followed by 2 fresh random bytes.
        StringTokenizer st = new StringTokenizer(id_sdf.format(issueInstant), ",");
        while(st.hasMoreTokens()){
            random.nextBytes(id_part2);
            id.append("-" + st.nextToken() + StringUtils.bin2str(id_part2));
        }

        return id.toString();
    }

	public String generateId() {
		return generateId(new Date());
	}

	public byte[] generateBytes(int bytes)
	{
		byte[] value = new byte[bytes];
		random.nextBytes(value);
		return value;
	}

	public String generateIssueInstant() {
		return generateIssueInstant(new Date());
	}

	public String generateIssueInstant(Date issueInstant)
	{
		// A null instant falls back to the current time.
		return issue_sdf.format(issueInstant != null ? issueInstant : new Date());
	}

	public static void main(String[] args)
	{
		RandomGenerator rg = new RandomGenerator();
		for(int i=0; i<100; i++) {
		String rand=rg.generateCode(4, 3);
		System.out.println(rand);
		}

	}

}
