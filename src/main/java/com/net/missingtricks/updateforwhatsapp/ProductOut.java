/*
 * Plain holder of public fields; the constructor empties the strings and sets StepNum to "0",
 * leaving checkMode at 0.
 */
package com.net.missingtricks.updateforwhatsapp;

public class ProductOut
{
	public int checkMode;
	public String answer;
	public String operation;
	public String StepNum;
	public String LeftOperand;

	public ProductOut() {
		this.answer = "";
		this.operation = "";
		this.StepNum = "0";
		this.LeftOperand = "";
	}
}
