package cz.zenrario.sophia;

/*
 * One question of the questionnaire and its yes/no answer
 */
class AnswerData {
	public int questionID;
	public String descr;
	public boolean answerYes;

	public AnswerData(int questionID, String descr, boolean answerYes) {
		this.questionID = questionID;
		this.descr = descr;
		this.answerYes = answerYes;
	}
}
