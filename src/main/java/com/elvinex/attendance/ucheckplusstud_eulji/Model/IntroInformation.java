/*
 * Process-wide holder for intro image bytes and an image name, reached through getInstance, which
 * creates the single instance on first use. The arrays live only in memory, and the setters keep
 * the given arrays without copying them. The constructor sets the first image and the name to
 * empty arrays, while introImage2 stays null until it is set.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.Model;

public class IntroInformation {

    private static IntroInformation mInstance;

    private byte[] introImage;
    private byte[] introImage2;
    private byte[] introImageName;

    private IntroInformation(){
        setIntroImage(new byte[]{});
        setIntroImageName(new byte[]{});

    }

    public static IntroInformation getInstance(){

        if(mInstance == null){
            mInstance = new IntroInformation();
        }

        return mInstance;
    }

    public byte[] getIntroImage() {
        return introImage;
    }

    public void setIntroImage(byte[] introImage) {
        this.introImage = introImage;
    }

    public byte[] getIntroImage2() {
        return introImage2;
    }

    public void setIntroImage2(byte[] introImage) {
        this.introImage2 = introImage;
    }


    public byte[] getIntroImageName() {
        return introImageName;
    }

    public void setIntroImageName(byte[] introImageName) {
        this.introImageName = introImageName;
    }
}
