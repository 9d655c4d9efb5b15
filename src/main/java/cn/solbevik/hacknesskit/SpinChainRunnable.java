/*
 * Delayed closing step for startSpinSequence, run by SpinChainListener 300 ms after the spin ends:
 * it pulses the first two views, then fades out the third and fourth.
 */
package cn.solbevik.hacknesskit;

final class SpinChainRunnable implements Runnable {
    private SpinChainListener chain;

    SpinChainRunnable(SpinChainListener chain) {
        this.chain = chain;
    }

    public final void run() {
        this.chain.owner.pulseAlphaAndEnable(this.chain.firstView, this.chain.secondView, this.chain.button);
        this.chain.owner.fadeOutAndHideReset(this.chain.thirdView);
        this.chain.owner.fadeOutAndHide(this.chain.fourthView);
    }
}
